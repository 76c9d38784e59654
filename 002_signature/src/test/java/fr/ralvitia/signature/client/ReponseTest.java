/*
 * Drives the signing program end to end through ProgrammePilote, as a browser page would, against
 * the replacement server and test agent inherited from AvecServeurEtAgent. Each scenario deposits
 * a job on the server under a token, launches an action, then reads back the JSON the program
 * posted for that token. The scenarios cover XAdES and PAdES signing of pieces, an encrypted
 * submission whose stored blocks are fed back to online decryption and then decrypted locally with
 * the returned keys, and signature checks on a chosen file and on a chosen folder. The static
 * sortie field carries the last program output into assertion messages.
 */
package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.applet.bean.SignatureFichier;
import fr.ralvitia.signature.client.commun.util.JaxbReponsesAnnonceUtilClient;
import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.commun.securite.chiffrement.EnveloppeXML;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;
import fr.ralvitia.signature.test.AvecServeurEtAgent;
import fr.ralvitia.signature.test.ProgrammePilote;
import fr.ralvitia.signature.test.ServeurRemplacement;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType.Enveloppes.Enveloppe.Fichier;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement;
import fr.ralvitia.signature.xml.annonce.ReponsesAnnonce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * La réponse à la consultation : signature des pièces, envoi chiffré, déchiffrement en ligne et
 * vérification des signatures de fichiers choisis, lancés comme par le navigateur.
 */
class ReponseTest extends AvecServeurEtAgent {

    /**
     * Writes the bytes to a file of that name in the shared temporary folder, replacing any
     * earlier file with the same name.
     */
    private static File fichier(String nom, byte[] contenu) throws Exception {
        File fichier = new File(dossier, nom);
        Files.write(fichier.toPath(), contenu);
        return fichier;
    }

    /**
     * Saves a blank one-page PDF, which is all a PAdES signature needs here.
     */
    private static File pdf(String nom) throws Exception {
        File fichier = new File(dossier, nom);
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.save(fichier.getPath());
        document.close();
        return fichier;
    }

    /** La sortie du dernier programme lancé, son journal compris. */
    private static String sortie;

    /** Lance l'action sur un travail que la page aurait déposé auprès du serveur. */
    private static JSONObject lancerTravail(String action, String token, JSONObject travail) throws Exception {
        // The job is deposited before the program is launched, so it is already stored under the
        // token when the program runs.
        serveur.deposerTravail(token, travail);
        sortie = ProgrammePilote.executer(dossier, pilote, s -> false, action,
                ServeurRemplacement.parametre(new JSONObject().put("initialisation", serveur.initialisation(token))));
        List<JSONObject> recus = serveur.resultats(token, 1, 2_000);
        // The assertion message is the program output, so a missing result shows the log; only the
        // first result is returned.
        assertFalse(recus.isEmpty(), sortie);
        return recus.get(0);
    }

    @Test
    void signatureDesPieces() throws Exception {
        File piece = fichier("lettre.txt", "lettre de candidature".getBytes(StandardCharsets.UTF_8));
        File acte = pdf("acte.pdf");
        // The piece is given the numeric identifier 11, and urlModuleReponse points at the
        // replacement server's validation module.
        JSONObject xades = lancerTravail("signature", "signature", new JSONObject()
                .put("initialisation", serveur.initialisation("signature").put("methodeJavascriptRenvoiResultat", "piecesSignees")
                        .put("urlModuleReponse", serveur.url() + "/validation/module"))
                .put("pieces", new JSONArray().put(new JSONObject().put("typeEnveloppe", 1).put("numeroLot", 0)
                        .put("identifiant", 11).put("cheminFichier", piece.getPath()).put("orgineFichier", "depot"))));
        JSONObject resultat = xades.getJSONArray("fichiers").getJSONObject(0);
        assertEquals("piecesSignees", xades.getString("methodeJavascriptRenvoiResultat"));
        // The identifier comes back as the string "11", not as the number passed in.
        assertEquals("11", resultat.getString("identifiant"));
        assertTrue(resultat.getJSONObject("infosSignature").getBoolean("signatureValide"));
        assertEquals("Agent Test", resultat.getJSONObject("infosSignature").getString("signatairePartiel"));
        // The XAdES signature is written to a separate file, whose path is returned in
        // cheminSignatureXML.
        assertTrue(new File(resultat.getString("cheminSignatureXML")).isFile());

        // PAdES mode with a single signer returns an infosSignatures array rather than a single
        // infosSignature; after one signing pass it holds exactly one entry.
        JSONObject pades = lancerTravail("signature", "pades", new JSONObject()
                .put("initialisation", serveur.initialisation("pades").put("methodeJavascriptRenvoiResultat", "piecesSignees")
                        .put("signaturePades", "true").put("signataireUnique", "true"))
                .put("pieces", new JSONArray().put(new JSONObject().put("typeEnveloppe", 1).put("numeroLot", 0)
                        .put("identifiant", 12).put("cheminFichier", acte.getPath()).put("orgineFichier", "depot"))));
        JSONArray signataires = pades.getJSONArray("fichiers").getJSONObject(0).getJSONArray("infosSignatures");
        assertEquals(1, signataires.length());
        assertEquals("Agent Test", signataires.getJSONObject(0).getString("signatairePartiel"));
        assertTrue(signataires.getJSONObject(0).getBoolean("signatureValide"));
    }

    @Test
    void envoiChiffrePuisDechiffrementEnLigne() throws Exception {
        // exactement deux blocs de 4 Mio : pas de bloc vide en plus
        byte[] contenu = new byte[2 * 4 * 1024 * 1024];
        // Random content makes any lost, reordered or duplicated block show up in the final byte
        // comparison.
        new SecureRandom().nextBytes(contenu);
        File offre = fichier("offre.bin", contenu);
        // The offer is signed beforehand so the submission can carry its XAdES signature file
        // alongside the piece.
        SignatureFichier signee = new SignatureFichier(offre);
        new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1).signerEnXades(agent, signee);
        // The agent's own certificate is the envelope recipient, so the keys can later be
        // recovered with the same agent.
        String certificat = Base64.getEncoder().encodeToString(agent.getCertificate().getEncoded());

        // Blocks are posted to urlDepotReponse on the replacement server, which logs each deposit
        // as one line of depot.jsonl.
        JSONObject envoi = lancerTravail("envoyerReponse", "envoi", new JSONObject()
                .put("initialisation", serveur.initialisation("envoi").put("methodeJavascriptRenvoiResultat", "reponseEnvoyee")
                        .put("signatureRequise", true).put("chiffrementRequis", true)
                        .put("urlDepotReponse", serveur.url() + "/receptionReponse/bloc"))
                .put("certificats", new JSONArray().put(new JSONObject().put("typeEnveloppe", 2)
                        .put("certificatsEnv", new JSONArray().put(certificat))))
                .put("dataSource", new JSONObject().put("offre", new JSONObject().put("pieceLibre", new JSONObject()
                        .put("p1", new JSONObject().put("typeEnveloppe", 2).put("numeroLot", 0).put("identifiant", "31")
                                .put("cheminFichier", offre.getPath()).put("orgineFichier", "depot")
                                .put("cheminSignatureXML", signee.getFichierSignatureXml().getPath()))))));
        assertTrue(envoi.getJSONArray("fichiers").getJSONObject(0).getJSONObject("infosSignature").getBoolean("signatureValide"));

        // la plateforme garde la réponse et les blocs reçus, qu'elle renvoie au déchiffrement
        String xml = new String(Base64.getDecoder().decode(envoi.getString("contenuReponseAnnonceXML")), StandardCharsets.ISO_8859_1);
        ReponsesAnnonce reponses = JaxbReponsesAnnonceUtilClient.getReponsesAnnonceClient(
                "<ReponsesAnnonce>" + xml.substring(xml.indexOf("?>") + 2) + "</ReponsesAnnonce>", "ISO-8859-1");
        ReponseAnnonceType.Enveloppes.Enveloppe enveloppe = reponses.getReponseAnnonce().get(0).getEnveloppes().getEnveloppe().get(0);
        // These identifiers stand where the platform would assign them. 77 is the envelope asked
        // for in the decryption job below.
        enveloppe.setIdEnveloppe(77);
        Fichier fichier = enveloppe.getFichier().get(0);
        fichier.setIdFichier(501);
        assertNotNull(fichier.getSignature());
        List<String> depots = Files.readAllLines(new File(serveur.dossier, "depot.jsonl").toPath());
        // The 8 MiB offer must be described as exactly two encrypted blocks.
        assertEquals(2, fichier.getBlocsChiffrement().getBlocChiffrement().size());
        Map<Integer, byte[]> blocsDeposes = new HashMap<>();
        for (String depot : depots) {
            JSONObject recu = new JSONObject(depot);
            // Deposits are keyed by block number, so a later deposit with the same number would
            // replace the earlier one.
            blocsDeposes.put(recu.getJSONObject("champs").getInt("numeroBloc"), Files.readAllBytes(new File(recu.getJSONObject("fichiers").getString("bloc")).toPath()));
        }
        for (BlocChiffrement bloc : fichier.getBlocsChiffrement().getBlocChiffrement()) {
            // Block names become 900 plus the order number, for example 901 and 902. The deposited
            // block text goes back as the block data, read as US-ASCII because it is Base64 text.
            bloc.setNomBloc(String.valueOf(900 + bloc.getNumOrdre()));
            bloc.setData(new String(blocsDeposes.get(bloc.getNumOrdre()), StandardCharsets.US_ASCII));
        }
        // The XML is marshalled back in ISO-8859-1, the same charset later used to turn it into
        // bytes for the Base64 job field.
        String reponsesXml = JAXBService.instance().getAsString(reponses, ReponsesAnnonce.class.getPackage().getName(), "ISO-8859-1");

        JSONObject dechiffrement = lancerTravail("dechiffrerEnLigne", "dechiffrement", new JSONObject()
                .put("initialisation", serveur.initialisation("dechiffrement").put("methodeJavascriptRenvoiResultat", "clesRecuperees"))
                .put("xmlReponse", Base64.getEncoder().encodeToString(reponsesXml.getBytes(StandardCharsets.ISO_8859_1)))
                .put("acronymeOrg", "RAL").put("idsEnveloppe", new JSONArray().put(77)));
        // le journal ne garde pas les blocs reçus, qui portent les clés
        assertFalse(sortie.contains(new String(blocsDeposes.get(1), StandardCharsets.US_ASCII).substring(0, 200)), sortie);
        // The keys come back as Base64 XML. After decoding and unescaping, the regex can match
        // each key and IV pair.
        String cles = new String(Base64.getDecoder().decode(dechiffrement.getString("xmlBase64")), StandardCharsets.ISO_8859_1);
        Matcher bloc = Pattern.compile("<key>([^<]+)</key><iv>([^<]+)</iv>").matcher(
                org.apache.commons.lang.StringEscapeUtils.unescapeXml(cles));
        ByteArrayOutputStream retrouve = new ByteArrayOutputStream();
        // Pairs are taken in document order and matched to blocks 1, 2 and so on; the loop stops
        // when no further pair is found.
        for (int numero = 1; bloc.find(); numero++) {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(net.iharder.Base64.decode(bloc.group(1)), "AES"),
                    new IvParameterSpec(net.iharder.Base64.decode(bloc.group(2))));
            // Each deposited block is Base64 text of an XML envelope. Its encrypted data is
            // decrypted with AES-CBC and appended, so the two 4 MiB blocks rebuild the 8 MiB
            // original.
            retrouve.write(aes.doFinal(EnveloppeXML.chargerEnveloppeXml(net.iharder.Base64.decode(blocsDeposes.get(numero))).getDonneesChiffrees()));
        }
        assertArrayEquals(contenu, retrouve.toByteArray());
    }

    @Test
    void verificationDesSignaturesDeFichiersChoisis() throws Exception {
        // The file is named .pdf so it passes the extension filter, but it holds plain text; only
        // its XAdES signature is checked.
        File signe = fichier("signe.pdf", "offre signée".getBytes(StandardCharsets.UTF_8));
        new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1).signerEnXades(agent, new SignatureFichier(signe));
        JSONObject lancement = new JSONObject().put("identifiant", "choix").put("multiFile", false).put("extensions", "pdf")
                .put("typeEnveloppe", 1).put("typeFichier", "PRI")
                .put("initialisation", serveur.initialisation("choix").put("signatureRequise", "true").put("encodagePlateforme", "ISO 8859 1")
                        .put("methodeJavascriptRenvoiResultatVerifSignature", "signaturesVerifiees"));
        // A copy of the pilot settings, in which "fichiers" names the path to choose.
        Map<String, String> choix = new HashMap<>(pilote);
        choix.put("fichiers", signe.getPath());
        // un nom d'encodage illégal retombe sur ISO-8859-1
        ProgrammePilote.executer(dossier, choix, s -> false, "selectionFichier", ServeurRemplacement.parametre(lancement));
        // A single chosen file comes back directly in a fichiers array.
        JSONObject fichier = serveur.resultats("choix", 1, 2_000).get(0).getJSONArray("fichiers").getJSONObject(0);
        assertTrue(fichier.getJSONObject("infosSignature").getBoolean("signatureValide"));
        assertEquals("Agent Test", fichier.getJSONObject("infosSignature").getString("signatairePartiel"));

        // un dossier : une pièce signée, une sans signature, une dont la signature ne correspond plus
        File racine = new File(dossier, "reponse");
        // The tree is reponse/offre/bonne.pdf, reponse/offre/sans.pdf and reponse/cassee.pdf, so
        // one piece sits at the root and two sit one level down.
        File sousDossier = new File(racine, "offre");
        sousDossier.mkdirs();
        File bonne = new File(sousDossier, "bonne.pdf");
        File sans = new File(sousDossier, "sans.pdf");
        File cassee = new File(racine, "cassee.pdf");
        for (File piece : new File[] {bonne, sans, cassee}) {
            Files.write(piece.toPath(), ("contenu de " + piece.getName()).getBytes(StandardCharsets.UTF_8));
        }
        new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1).signerEnXades(agent, new SignatureFichier(bonne));
        new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1).signerEnXades(agent, new SignatureFichier(cassee));
        // Rewriting the content after signing leaves a signature file that no longer matches the
        // piece.
        Files.write(cassee.toPath(), "contenu modifié".getBytes(StandardCharsets.UTF_8));
        lancement = new JSONObject().put("identifiant", "dossier").put("typeFichier", "PRI").put("extensions", "pdf")
                .put("initialisation", serveur.initialisation("dossier").put("signatureRequise", "true")
                        .put("methodeJavascriptRenvoiResultat", "dossierChoisi"));
        choix.put("fichiers", racine.getPath());
        // Choosing the folder root makes each result path relative to reponse, with forward
        // slashes, as in offre/bonne.pdf.
        ProgrammePilote.executer(dossier, choix, s -> false, "selectionDossier", ServeurRemplacement.parametre(lancement));
        JSONObject recu = serveur.resultats("dossier", 1, 2_000).get(0);
        assertEquals("dossierChoisi", recu.getString("methodeJavascriptRenvoiResultat"));
        // For a folder, the result arrives as Base64 JSON in resultat instead of as a top-level
        // fichiers array.
        JSONObject resultat = new JSONObject(new String(Base64.getDecoder().decode(recu.getString("resultat")), StandardCharsets.UTF_8));
        Map<String, JSONObject> fichiers = new HashMap<>();
        for (int i = 0; i < resultat.getJSONArray("fichiers").length(); i++) {
            JSONObject entree = resultat.getJSONArray("fichiers").getJSONObject(i);
            // Entries are keyed by relative path so each file can be looked up whatever the
            // listing order.
            fichiers.put(entree.getString("cheminRelatif"), entree);
        }
        assertEquals("Agent Test", fichiers.get("offre/bonne.pdf").getJSONObject("infosSignature").getString("signatairePartiel"));
        // bonne.pdf is found together with its signature file, whose name ends with " - Signature
        // 1.xml".
        assertTrue(fichiers.get("offre/bonne.pdf").getString("cheminSignatureXML").endsWith(" - Signature 1.xml"));
        // A piece with no signature is still kept, with a null infosSignature, even though
        // signatureRequise is true.
        assertTrue(fichiers.get("offre/sans.pdf").isNull("infosSignature"));
        // A piece whose signature no longer matches is left out of fichiers and listed under
        // ignores, with the reason SIGNATURE_INVALIDE.
        assertFalse(fichiers.containsKey("cassee.pdf"));
        assertEquals("cassee.pdf", resultat.getJSONArray("ignores").getJSONObject(0).getString("cheminRelatif"));
        assertEquals("SIGNATURE_INVALIDE", resultat.getJSONArray("ignores").getJSONObject(0).getString("raison"));
    }
}
