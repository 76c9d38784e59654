/*
 * Tests XAdES signing of a file with a generated RSA key pair, first without a validation module,
 * then against a local HTTP server playing the module. The processor first asks the module for a
 * server date, which then shows up in the signature file's name and content. It then asks the
 * module to enrich the signature, and the JSON answer holds either the enriched signature or a
 * refusal code. The tests also check where the signature file is written, how it is numbered, and
 * that verification fails once the signed file changes.
 */
package fr.ralvitia.signature.processor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.applet.bean.SignatureFichier;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.test.CertificatsDeTest;
import fr.ralvitia.signature.test.ServeurHttpDeTest;
import fr.ralvitia.signature.test.ServeurHttpDeTest.Reponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.iharder.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignatureXadesTest {

    @TempDir
    File dossier;

    /**
     * Created once before all tests and shared by each of them.
     */
    static KeyPair signataire;

    @BeforeAll
    static void biCle() throws Exception {
        signataire = CertificatsDeTest.biCle("Jeanne Signataire");
    }

    private File piece(String nom) throws Exception {
        File fichier = new File(dossier, nom);
        // Every piece has the same content; the tests tell them apart only by file name.
        Files.write(fichier.toPath(), "acte d'engagement".getBytes(StandardCharsets.UTF_8));
        return fichier;
    }

    @Test
    void signatureDUnFichierEcriteACoteEtVerifiee() throws Exception {
        File fichier = piece("acte.pdf");
        // With a null module URL no server is contacted, yet the signature is still produced and
        // written.
        StandardSignatureXadesProcessor processeur = new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1);
        SignatureFichier conteneur = new SignatureFichier(fichier);
        assertEquals("Jeanne Signataire", processeur.signerEnXades(signataire, conteneur).getSignatairePartiel());

        File xml = conteneur.getFichierSignatureXml();
        assertEquals(fichier.getParentFile(), xml.getParentFile());
        // The name joins the signed file's name, a 14-digit yyyyMMddHHmmss timestamp and the
        // signature's rank, starting at 1.
        assertTrue(xml.getName().matches("acte\\.pdf - [0-9]{14} - Signature 1\\.xml"), xml.getName());
        String signature = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // Verification gets the XML text read back from disk, so it checks what was really
        // written.
        assertTrue(processeur.verifierConformite(fichier, signature, false).getSignatureValide());

        // une seconde signature prend le rang suivant
        SignatureFichier seconde = new SignatureFichier(fichier);
        processeur.signerEnXades(signataire, seconde);
        assertTrue(seconde.getFichierSignatureXml().getName().endsWith(" - Signature 2.xml"));

        // Only the last letter changes case, which is enough for the earlier signature to be
        // rejected.
        Files.write(fichier.toPath(), "acte d'engagemenT".getBytes(StandardCharsets.UTF_8));
        assertFalse(processeur.verifierConformite(fichier, signature, false).getSignatureValide());
    }

    @Test
    void leModuleDeValidationDateEtEnrichitLaSignature() throws Exception {
        try (ServeurHttpDeTest module = new ServeurHttpDeTest(requete -> {
            // The fake module tells the two exchanges apart by the typeEchange form field: the
            // date request, and the enrichment request carrying the signature in Base64.
            if ("RetourDateServeur".equals(requete.champ("typeEchange"))) {
                return new Reponse(200, "application/json", "{\"codeRetour\":0,\"dateISO8601\":\"2020-01-02T03:04:05Z\"}");
            }
            String recue = new String(java.util.Base64.getDecoder().decode(requete.champ("signatureXades")), StandardCharsets.UTF_8);
            String enrichie = Base64.encodeBytes((recue + "<!-- enrichie par le module -->").getBytes(StandardCharsets.UTF_8));
            return new Reponse(200, "application/json", "{\"codeRetour\":0,\"chaineDeCertificationValide\":true,"
                    + "\"signatureXadesServeurEnBase64\":\"" + enrichie + "\"}");
        })) {
            File fichier = piece("offre.pdf");
            StandardSignatureXadesProcessor processeur = new StandardSignatureXadesProcessor(module.url("/validation/module"), TypeAlgorithmHash.SHA1);
            SignatureFichier conteneur = new SignatureFichier(fichier);
            assertTrue(processeur.signerEnXades(signataire, conteneur).getChaineDeCertificationValide());

            // 1577934245000 ms is 2020-01-02T03:04:05Z, the date the module returns; formatted in
            // the local time zone it gives the timestamp expected in the file name.
            String horodatage = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(1577934245000L));
            assertEquals("offre.pdf - " + horodatage + " - Signature 1.xml", conteneur.getFichierSignatureXml().getName());
            String signature = new String(Files.readAllBytes(conteneur.getFichierSignatureXml().toPath()), StandardCharsets.UTF_8);
            assertTrue(signature.contains("2020-01-02T03:04:05Z"));
            // The file ends with the marker the module appended, so the enriched signature, not
            // the local one, is what reaches the disk.
            assertTrue(signature.endsWith("<!-- enrichie par le module -->"));
        }
    }

    @Test
    void leRefusDuModuleArreteLaSignature() throws Exception {
        // The date reply is HTML instead of JSON, and the enrichment reply carries codeRetour 7
        // with a message.
        try (ServeurHttpDeTest module = new ServeurHttpDeTest(requete -> "RetourDateServeur".equals(requete.champ("typeEchange"))
                ? new Reponse(200, "text/html", "<html><body>maintenance</body></html>")
                : new Reponse(200, "application/json", "{\"codeRetour\":7,\"message\":\"certificat révoqué\"}"))) {
            StandardSignatureXadesProcessor processeur = new StandardSignatureXadesProcessor(module.url("/validation/module"), TypeAlgorithmHash.SHA1);
            SignatureExecutionException refus = assertThrows(SignatureExecutionException.class,
                    () -> processeur.signerEnXades(signataire, new SignatureFichier(piece("refus.pdf"))));
            // codeRetour 7 reaches the caller as error code MODULE-7, read through
            // ErreurEchange.trouver.
            assertEquals("MODULE-7", ErreurEchange.trouver(refus).getCodeErreur());
            // la date illisible du module n'a pas arrêté la signature : elle a été envoyée à l'enrichissement
            assertEquals(2, module.requetes.size());
            // aucune signature n'est écrite à côté de la pièce
            assertArrayEquals(new String[] {"refus.pdf"}, dossier.list());
        }
    }
}
