/*
 * Each test drives MpeChiffrementApplet directly. It builds the applet from a JSON holding an
 * empty "initialisation" object, runs init and blanks the JavaScript callback. It then calls
 * initialiser, registers recipient certificates and files, and finally calls onSelection or
 * verifierSignatureFichier. The pieces are small text files written to a per-test temporary
 * directory. The cases are a second treatment started on the same applet, an upload answered "KO",
 * and a PDF that cannot be read.
 */
package fr.ralvitia.signature.client.mpe;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.test.CertificatsDeTest;
import fr.ralvitia.signature.test.ServeurHttpDeTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Le chiffrement et la vérification des pièces, appelés comme par le programme, sans renvoi à la page.
 */
class MpeChiffrementAppletTest {

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards, so files
     * made by piece never leak between tests.
     */
    @TempDir
    File dossier;

    /**
     * The callback is set to null after init, so it replaces whatever init may have set for it.
     */
    private static MpeChiffrementApplet applet() throws Exception {
        MpeChiffrementApplet applet = new MpeChiffrementApplet(new JSONObject().put("initialisation", new JSONObject()));
        applet.init();
        applet.setMethodeJavascriptRenvoiResultat(null);
        return applet;
    }

    /**
     * Writes contenu with the platform default charset under the temporary directory; a second
     * call with the same nom overwrites the earlier file.
     */
    private File piece(String nom, String contenu) throws Exception {
        File fichier = new File(dossier, nom);
        Files.write(fichier.toPath(), contenu.getBytes());
        return fichier;
    }

    @Test
    void unNouveauTraitementChiffrePourLesCertificatsDeSesEnveloppes() throws Exception {
        // The recipient certificate is passed as standard Base64 of its DER encoding, built from a
        // generated test key pair.
        String certificat = Base64.getEncoder().encodeToString(CertificatsDeTest.biCle("Destinataire").getCertificate().getEncoded());
        MpeChiffrementApplet applet = applet();
        applet.initialiser(true, null, "uid", false, false, false, null, false);
        applet.ajouterCertificatUnique(certificat);
        // traitement suivant : un certificat par enveloppe
        applet.initialiser(true, null, "uid", false, false, false, null, false);
        // Envelope number 2 here matches the first argument of ajouterFichier below, which puts
        // the file in the envelope that holds this certificate.
        applet.ajouterCertificat(2, certificat);
        applet.ajouterFichier(2, 0, 1, "31", piece("offre.txt", "offre").getPath(), "PRI", "depot", null, false);
        // No key pair is chosen (null); the test requires only that an announce XML exists
        // afterwards.
        applet.onSelection((KeyPair) null);
        assertNotNull(applet.getReponseAnnonceXML());
    }

    @Test
    void lEnvoiRefuseParLeServeurRemonteEnErreur() throws Exception {
        // The local server answers every request with status 200 and body "KO"; since the HTTP
        // status is a success, it is the body alone that must make onSelection throw.
        try (ServeurHttpDeTest serveur = new ServeurHttpDeTest(r -> new ServeurHttpDeTest.Reponse(200, "text/plain", "KO"))) {
            MpeChiffrementApplet applet = applet();
            // Unlike the other tests, which pass null here, this gives the applet the server
            // address to send to.
            applet.initialiser(true, serveur.url("/receptionReponse/bloc"), "uid", false, false, false, null, false);
            applet.ajouterCertificat(2, Base64.getEncoder().encodeToString(CertificatsDeTest.biCle("Destinataire").getCertificate().getEncoded()));
            applet.ajouterFichier(2, 0, 1, "31", piece("offre.txt", "offre").getPath(), "PRI", "depot", null, false);
            assertThrows(ExecutionException.class, () -> applet.onSelection((KeyPair) null));
        }
    }

    @Test
    void unPdfIllisibleDonneUneErreurDeSignature() throws Exception {
        MpeChiffrementApplet applet = applet();
        // With this combination of flags and no URL or uid, the applet is used for signature
        // checking only.
        applet.initialiser(false, null, null, false, true, true, null, false);
        File pdf = piece("acte.pdf", "ceci n'est pas un PDF");
        // A text file named .pdf cannot be parsed, which must surface as
        // SignatureExecutionException rather than a generic failure.
        assertThrows(SignatureExecutionException.class, () -> applet.verifierSignatureFichier(pdf, "acte", "PRI", 1));
    }
}
