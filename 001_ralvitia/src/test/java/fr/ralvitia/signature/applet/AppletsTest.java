/*
 * Runs three applets end to end in HoteApplet instead of a browser: a file chooser, a certificate
 * extraction, and a certificate validation against a local ServeurRemplacement. PiloteFenetres
 * fills in the dialogs from the test thread while the applets run. Results are read from the page
 * calls that the host records, which are polled until enough arrive or a timeout passes.
 */
package fr.ralvitia.signature.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.test.CertificatsDeTest;
import fr.ralvitia.signature.test.PiloteFenetres;
import fr.ralvitia.signature.test.PiloteFenetres.RepondeurMessages;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.iharder.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les applets de navigateur, dans l'hôte d'exemple qui tient lieu de page.
 */
class AppletsTest {

    @TempDir
    File dossier;

    /**
     * Polls every 100 ms for up to 30 s and returns the list even when fewer calls arrived, so a
     * timeout shows up as a failed assertion listing the calls received.
     */
    private static List<String> attendreAppels(HoteApplet hote, int nombre) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30_000;
        while (hote.appels.size() < nombre && System.currentTimeMillis() < fin) {
            Thread.sleep(100);
        }
        return hote.appels;
    }

    private void choisirPkcs12(KeyPair biCle) throws Exception {
        // The PKCS#12 file is written in the JUnit temporary directory, then typed into the dialog
        // found by component name, together with the shared test password.
        File p12 = CertificatsDeTest.pkcs12(biCle, new File(dossier, "agent.p12"));
        Window fenetre = PiloteFenetres.attendreNom("cheminFichierP12", 20_000);
        PiloteFenetres.saisir(fenetre, "cheminFichierP12", p12.getPath());
        PiloteFenetres.saisir(fenetre, "motDePasse", CertificatsDeTest.MOT_DE_PASSE);
        PiloteFenetres.cliquer(fenetre, "valider");
    }

    @Test
    void choixDeFichiers() throws Exception {
        File offre = new File(dossier, "offre.pdf");
        // The apostrophe in this name checks that the applet escapes it as \' inside the
        // JavaScript string literal.
        File annexe = new File(dossier, "l'annexe.pdf");
        Files.write(offre.toPath(), new byte[321]);
        Files.write(annexe.toPath(), new byte[12]);
        HoteApplet hote = new HoteApplet(Map.of("methodeJavascriptRenvoiResultat", "fichierChoisi",
                "methodeJavascriptFinTraitement", "finChoix", "encodagePlateforme", "UTF-8"));
        hote.charger(SelectionFichierAppletExemple.class);
        PiloteFenetres.choisirFichiers(20_000, offre, annexe);
        // The two file calls are checked by content only, and the end call must come third.
        List<String> appels = attendreAppels(hote, 3);
        assertTrue(appels.contains("javascript:fichierChoisi('identifiant','" + offre.getAbsolutePath() + "',321)"), appels.toString());
        assertTrue(appels.contains("javascript:fichierChoisi('identifiant','" + annexe.getAbsolutePath().replace("'", "\\'") + "',12)"), appels.toString());
        assertEquals("javascript:finChoix()", appels.get(2));
    }

    @Test
    void verificationDUnCertificatDeChiffrement() throws Exception {
        KeyPair biCle = CertificatsDeTest.biCle("Agent Applet");
        HoteApplet hote = new HoteApplet(Map.of("methodeJavascriptRenvoiResultat", "certificat", "methodeJavascriptFinAttente", "finAttente"));
        hote.charger(ExtractionBitCleApplet.class).executer();
        choisirPkcs12(biCle);
        List<String> appels = attendreAppels(hote, 3);
        // The expected certificate is its DER encoding in line-broken Base64 plus a final newline,
        // with each newline escaped as \n inside the JavaScript call.
        String attendu = Base64.encodeBytes(biCle.getCertificate().getEncoded(), Base64.DO_BREAK_LINES) + "\n";
        // Index 1 is checked, so one other call is expected before the certificate.
        assertEquals("javascript:certificat('" + attendu.replace("\n", "\\n") + "')", appels.get(1));
        assertEquals("javascript:finAttente()", appels.get(2));
    }

    @Test
    void validationDUnCertificatParLeModule() throws Exception {
        KeyPair biCle = CertificatsDeTest.biCle("Agent Valide");
        try (ServeurRemplacement serveur = new ServeurRemplacement(new File(dossier, "serveur"))) {
            HoteApplet hote = new HoteApplet(Map.of("methodeJavascriptRenvoiResultat", "certificatValide",
                    "methodeJavascriptFinTraitement", "finTraitement"));
            ValidationCertificatApplet applet = hote.charger(ValidationCertificatApplet.class);
            applet.initialiser(serveur.url() + "/validation/module");
            applet.executer();
            choisirPkcs12(biCle);
            List<String> appels = attendreAppels(hote, 2);
            // The result is found by its prefix among the other calls; it must carry the key
            // pair's subject name and a valid period.
            String resultat = appels.stream().filter(a -> a.startsWith("javascript:certificatValide(")).findFirst().get();
            assertTrue(resultat.contains("\"signatairePartiel\":\"Agent Valide\""), resultat);
            assertTrue(resultat.contains("\"periodiciteValide\":true"), resultat);
            assertTrue(appels.contains("javascript:finTraitement()"), appels.toString());
        }

        try (RepondeurMessages repondeur = new RepondeurMessages()) {
            // With no parameters and no initialiser call, the applet is expected to show one
            // message about the invalid validation URL, which RepondeurMessages captures.
            new HoteApplet(Map.of()).charger(ValidationCertificatApplet.class).executer();
            long fin = System.currentTimeMillis() + 20_000;
            while (repondeur.messages().isEmpty() && System.currentTimeMillis() < fin) {
                Thread.sleep(100);
            }
            assertEquals(List.of("L'url du serveur de validation est invalide"), repondeur.messages());
        }
    }
}
