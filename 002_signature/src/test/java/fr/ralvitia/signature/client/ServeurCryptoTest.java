/*
 * Runs the crypto-server signing actions through ProgrammePilote against the replacement server,
 * exchanging one job file and one result file per token in the server's signature folder. The base
 * job combines two signatures: a XAdES signature over a hex SHA-1 hash, and a visible,
 * time-stamped PAdES signature of a whole PDF. The hash mode is selected by a URL fragment; it
 * signs a SHA-256 digest and returns a bare CMS signature. Outputs are checked with the project's
 * XAdES and PAdES verifiers and with Bouncy Castle. A broken PDF must end the run with a message
 * and no result file.
 */
package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.client.processor.SignaturePadesProc;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;
import fr.ralvitia.signature.test.AvecServeurEtAgent;
import fr.ralvitia.signature.test.ProgrammePilote;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Signature par le serveur crypto (actions srvCryptoSignature et localSrvCryptoSignature), lancée
 * comme par le navigateur.
 */
class ServeurCryptoTest extends AvecServeurEtAgent {

    /**
     * Builds a blank one-page PDF in memory for the PAdES entry.
     */
    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream contenu = new ByteArrayOutputStream();
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.save(contenu);
        document.close();
        return contenu.toByteArray();
    }

    /** Dépose le travail du jeton, lance l'action et rend ce que le serveur crypto a reçu. */
    private static JSONObject signer(String action, String jeton, JSONObject travail, String... mode) throws Exception {
        // The job file is named after the token and is written before the launch; the program only
        // receives the token and the server URL.
        Files.write(new File(serveur.dossier, "signature/" + jeton + ".json").toPath(), travail.toString().getBytes(StandardCharsets.UTF_8));
        // A mode, when given, is appended as a fragment, for example url#modeHash; otherwise the
        // bare server URL is passed.
        String sortie = ProgrammePilote.executer(dossier, pilote, s -> false, action, jeton, serveur.url() + (mode.length > 0 ? "#" + mode[0] : ""));
        File recu = new File(serveur.dossier, "signature/" + jeton + "-resultat.json");
        // The result file exists only if the program answered; when it is missing, the program
        // output is shown in the assertion message.
        assertTrue(recu.isFile(), sortie);
        return new JSONObject(new String(Files.readAllBytes(recu.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Keys each returned file by its idBlob; two entries with the same idBlob would keep only the
     * last one.
     */
    private static Map<String, JSONObject> parIdBlob(JSONObject recu) throws Exception {
        Map<String, JSONObject> fichiers = new HashMap<>();
        JSONArray liste = recu.getJSONArray("fichiers");
        for (int i = 0; i < liste.length(); i++) {
            fichiers.put(liste.getJSONObject(i).getString("idBlob"), liste.getJSONObject(i));
        }
        return fichiers;
    }

    private static JSONObject travailModeBase() throws Exception {
        // The XAdES entry carries the uppercase hex SHA-1 of the UTF-8 text, as DatatypeConverter
        // prints it, rather than the file itself.
        String empreinte = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-1").digest("délibération".getBytes(StandardCharsets.UTF_8)));
        // The keys "1" and "2" hold the files. TIME_STAMPING sits beside them and points at the
        // server's /tsa endpoint with empty credentials. The PAdES box runs from (100,100) to
        // (300,150) on page 1.
        return new JSONObject()
                .put("1", new JSONObject().put("ID_BLOB", "x1").put("TYPE_SIGNATURE", "Xades").put("NOM_FICHIER", "deliberation.odt").put("HASH", empreinte))
                .put("2", new JSONObject().put("ID_BLOB", "p2").put("TYPE_SIGNATURE", "Pades")
                        .put("CONTENU_BASE64", Base64.getEncoder().encodeToString(pdf()))
                        .put("INFOS_SIGNATURE", new JSONObject().put("signataire", "Le maire").put("dateSignature", "17/12/2026").put("page", 1)
                                .put("position", new JSONObject().put("basseX", "100").put("basseY", "100").put("hauteX", "300").put("hauteY", "150"))))
                .put("TIME_STAMPING", new JSONObject().put("URL_TIMESTAMP", serveur.url() + "/tsa").put("LOGIN", "").put("PASSWORD", ""));
    }

    private static void verifierModeBase(JSONObject recu, String empreinteDuTravail) throws Exception {
        Map<String, JSONObject> fichiers = parIdBlob(recu);
        String xades = new String(Base64.getDecoder().decode(fichiers.get("x1").getString("xmlSignature")), StandardCharsets.UTF_8);
        // The XAdES signature is checked against the bytes of the hex text, the same value that
        // was sent as HASH.
        assertTrue(new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1)
                .verifierConformite(empreinteDuTravail.getBytes(), xades, false).getSignatureValide());

        // The nanoTime suffix keeps apart the files written by successive calls within one test.
        File pdfSigne = new File(dossier, "signe-" + System.nanoTime() + ".pdf");
        Files.write(pdfSigne.toPath(), Base64.getDecoder().decode(fichiers.get("p2").getString("contenuSignerPades")));
        List<InfosComplementairesCertificat> signatures = SignaturePadesProc.verifier(pdfSigne);
        assertEquals(1, signatures.size());
        assertTrue(signatures.get(0).getSignatureValide());
        assertEquals("Agent Test", signatures.get(0).getSignatairePartiel());
        // The result reports the signing certificate's serial number in decimal, as
        // BigInteger.toString writes it.
        assertEquals(agent.getCertificate().getSerialNumber().toString(), recu.getJSONObject("certificat").getString("serie"));
    }

    @Test
    void signatureDesFichiersDuServeurCrypto() throws Exception {
        JSONObject travail = travailModeBase();
        verifierModeBase(signer("srvCryptoSignature", "jeton-base", travail), travail.getJSONObject("1").getString("HASH"));
        // la même signature, lancée comme signature locale
        verifierModeBase(signer("localSrvCryptoSignature", "jeton-local", travail), travail.getJSONObject("1").getString("HASH"));
    }

    @Test
    void unEchecDeSignatureNEnvoiePasDeResultatPartiel() throws Exception {
        JSONObject travail = travailModeBase();
        // Plain text in place of the PDF content makes the PAdES step fail, while the XAdES entry
        // is left unchanged.
        travail.getJSONObject("2").put("CONTENU_BASE64", Base64.getEncoder().encodeToString("pas un PDF".getBytes(StandardCharsets.UTF_8)));
        Files.write(new File(serveur.dossier, "signature/jeton-casse.json").toPath(), travail.toString().getBytes(StandardCharsets.UTF_8));
        long debut = System.currentTimeMillis();
        String sortie = ProgrammePilote.executer(dossier, pilote, s -> false, "srvCryptoSignature", "jeton-casse", serveur.url());
        // The user sees the PAdES error message, and the result file must not exist, so the XAdES
        // entry is not sent alone.
        assertTrue(sortie.contains("MESSAGE : Une erreur est survenue lors de la tentative de création de la signature Pades"), sortie);
        assertFalse(new File(serveur.dossier, "signature/jeton-casse-resultat.json").exists());
        // la fenêtre de progression fermée, le programme finit après le message
        assertTrue(System.currentTimeMillis() - debut < 60_000, sortie);
    }

    @Test
    void signatureDEmpreintesPdfDuServeurCrypto() throws Exception {
        byte[] plage = "plage du PDF à signer".getBytes(StandardCharsets.UTF_8);
        String empreinte = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(plage));
        // In hash mode, the job nests its entries under fichiers and sends only the SHA-256 hex of
        // the bytes to sign, with an invisible style.
        JSONObject travail = new JSONObject().put("fichiers", new JSONObject()
                .put("1", new JSONObject().put("ID_BLOB", "h1").put("TYPE_SIGNATURE", "Pades").put("HASH", empreinte)
                        .put("STYLE_SIGNATURE", "invisible")));
        JSONObject recu = signer("srvCryptoSignature", "jeton-hash", travail, "modeHash");

        // The CMS signature is verified as detached over the original bytes, not over the hash, so
        // it only passes if the signature covers those exact bytes.
        byte[] cms = Base64.getDecoder().decode(parIdBlob(recu).get("h1").getString("contenuSignerPades"));
        assertTrue(new CMSSignedData(new CMSProcessableByteArray(plage), cms).getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(new JcaX509CertificateHolder(agent.getCertificate()))));
        // mergedSignatureData repeats, per idBlob, the hash received and the same CMS that was
        // returned as contenuSignerPades.
        JSONObject fusion = recu.getJSONObject("mergedSignatureData").getJSONObject("h1");
        assertEquals(empreinte, fusion.getString("hash"));
        assertEquals(Base64.getEncoder().encodeToString(cms), fusion.getString("signatureBase64"));
    }
}
