/*
 * Drives the program's certificate and file choice windows through PiloteFenetres. Its results are
 * checked through the replacement server. Traitement stands in for a real action: it opens the
 * choice directly and records the chosen KeyPair and the end of processing in two futures. Tests
 * wait on those futures instead of on the server. The server and the message responder are started
 * once for the class and shared by all tests. Results are therefore told apart by the "token" that
 * parametres puts into each initialisation, and attendre filters on that token.
 */
package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.client.commun.util.JaxbPkcs11Util;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.provider.CertificatItem;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler;
import fr.ralvitia.signature.commun.securite.provider.pkcs11.Pkcs11Handler;
import fr.ralvitia.signature.commun.util.CertificatUtil.TypeCertificat;
import fr.ralvitia.signature.test.CertificatsDeTest;
import fr.ralvitia.signature.test.JetonSoftHsm;
import fr.ralvitia.signature.test.PiloteFenetres;
import fr.ralvitia.signature.test.PiloteFenetres.RepondeurMessages;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.ListModel;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Choix du certificat dans les fenêtres du programme (sous Xvfb), résultats envoyés à la page par
 * le serveur de remplacement.
 */
class ChoixCertificatTest {

    @TempDir
    static File dossier;

    static ServeurRemplacement serveur;
    static RepondeurMessages repondeur;

    /** Traitement qui garde la bi-clé choisie et note sa fin. */
    static class Traitement extends AbstractCertificatApplet {
        private static final long serialVersionUID = 1L;
        /**
         * Completed only by onSelection, so it stays incomplete after a cancel or a refused
         * choice.
         */
        final CompletableFuture<KeyPair> choisie = new CompletableFuture<>();
        /**
         * Completed after the base class has signalled the end, so waiting on it guarantees that
         * step has run.
         */
        final CompletableFuture<Void> termine = new CompletableFuture<>();

        Traitement(JSONObject json) {
            super(json);
            // init is called here, so a test only has to call executer or selectionnerCertificat.
            init();
        }

        @Override
        protected void initialiserGui() {
            // Replaces the base window with the certificate choice itself.
            selectionnerCertificat();
        }

        @Override
        protected void onSelection(KeyPair keyPair) {
            choisie.complete(keyPair);
        }

        @Override
        protected void signalerFinTraitement() {
            super.signalerFinTraitement();
            termine.complete(null);
        }
    }

    @BeforeAll
    static void demarrer() throws Exception {
        serveur = new ServeurRemplacement(new File(dossier, "serveur"));
        repondeur = new RepondeurMessages();
        AbstractClientApplet.preparerPlusieursTraitements(1000);
    }

    @AfterAll
    static void arreter() {
        repondeur.close();
        serveur.close();
    }

    /**
     * cleValeurs alternates keys and values: ("carte", "verificationCertificatPerime", "false")
     * adds one entry. An odd count fails on cleValeurs[i + 1]. The hashToken is "hash-" plus the
     * token, which envoiDUnResultatALaPage checks.
     */
    static JSONObject parametres(String token, String... cleValeurs) throws Exception {
        JSONObject initialisation = new JSONObject().put("hostname", serveur.url()).put("uriSignalisation", "")
                .put("token", token).put("hashToken", "hash-" + token)
                .put("urlPkcs11LibRefXml", serveur.url() + "/pcks11Libs.xml");
        for (int i = 0; i < cleValeurs.length; i += 2) {
            initialisation.put(cleValeurs[i], cleValeurs[i + 1]);
        }
        return new JSONObject().put("initialisation", initialisation);
    }

    /**
     * Every 200 ms it rereads all server results and keeps those with this token, for at most 30
     * s. If time runs out it returns fewer than nombre, so a caller's get(0) then fails.
     */
    private static List<JSONObject> attendre(String token, int nombre) throws Exception {
        long fin = System.currentTimeMillis() + 30_000;
        List<JSONObject> trouves = new ArrayList<>();
        while (System.currentTimeMillis() < fin && trouves.size() < nombre) {
            Thread.sleep(200);
            trouves = serveur.resultats(0, 0).stream().filter(r -> token.equals(r.optString("token"))).collect(Collectors.toList());
        }
        return trouves;
    }

    @Test
    void choixDansUnFichierPkcs12() throws Exception {
        KeyPair biCle = CertificatsDeTest.biCle("Agent PKCS12");
        File p12 = CertificatsDeTest.pkcs12(biCle, new File(dossier, "agent.p12"));

        Traitement traitement = new Traitement(parametres("p12"));
        traitement.executer();
        Window fenetre = PiloteFenetres.attendreNom("cheminFichierP12", 20_000);
        PiloteFenetres.saisir(fenetre, "cheminFichierP12", p12.getPath());
        PiloteFenetres.saisir(fenetre, "motDePasse", CertificatsDeTest.MOT_DE_PASSE);
        PiloteFenetres.cliquer(fenetre, "valider");
        assertEquals(biCle.getCertificate(), traitement.choisie.get(30, TimeUnit.SECONDS).getCertificate());
        // A valid choice does not end the processing by itself.
        assertFalse(traitement.termine.isDone());

        // annulation : rien n'est choisi et le traitement est fini (le programme n'attend pas d'envoi)
        Traitement annule = new Traitement(parametres("p12-annule"));
        annule.executer();
        PiloteFenetres.cliquer(PiloteFenetres.attendreNom("cheminFichierP12", 20_000), "annuler");
        // Cancel ends the processing without choosing anything.
        annule.termine.get(10, TimeUnit.SECONDS);
        assertFalse(annule.choisie.isDone());

        // mauvais mot de passe, puis certificat expiré sous la vérification (par défaut) : erreur
        // journalisée, affichée, et journal demandé par la page
        File expire = CertificatsDeTest.pkcs12(CertificatsDeTest.biCle("Agent Expire", KeyUsage.nonRepudiation, -10),
                new File(dossier, "expire.p12"));
        // Each row gives a file, a password and a text expected in a displayed message.
        String[][] refus = {{p12.getPath(), "faux", "mot de passe"}, {expire.getPath(), CertificatsDeTest.MOT_DE_PASSE, "expiré"}};
        for (int i = 0; i < refus.length; i++) {
            String erreur = refus[i][2];
            Traitement refuse = new Traitement(parametres("p12-refuse-" + i));
            refuse.executer();
            fenetre = PiloteFenetres.attendreNom("cheminFichierP12", 20_000);
            PiloteFenetres.saisir(fenetre, "cheminFichierP12", refus[i][0]);
            PiloteFenetres.saisir(fenetre, "motDePasse", refus[i][1]);
            PiloteFenetres.cliquer(fenetre, "valider");
            // For a refused choice, the first reply for the token is a "saveLogs" request from the
            // page side.
            JSONObject journal = attendre("p12-refuse-" + i, 1).get(0);
            assertEquals("saveLogs", journal.getString("methodeJavascriptRenvoiResultat"));
            assertFalse(refuse.choisie.isDone());
            long fin = System.currentTimeMillis() + 10_000;
            // The message may show up after the reply, so it is polled for up to 10 s before the
            // assertion.
            while (repondeur.messages().stream().noneMatch(m -> m.contains(erreur)) && System.currentTimeMillis() < fin) {
                Thread.sleep(100);
            }
            assertTrue(repondeur.messages().stream().anyMatch(m -> m.contains(erreur)), repondeur.messages().toString());
        }
    }

    /** Ouvre le choix sur la carte à puce et rend la liste proposée. */
    private static List<String> listeProposee(Traitement traitement, Window[] fenetre) throws Exception {
        fenetre[0] = PiloteFenetres.attendreNom("listeCertificats", 30_000);
        ListModel<?> modele = ((JList<?>) PiloteFenetres.trouver(fenetre[0], c -> "listeCertificats".equals(c.getName()))).getModel();
        List<String> libelles = new ArrayList<>();
        for (int i = 0; i < modele.getSize(); i++) {
            libelles.add(modele.getElementAt(i).toString());
        }
        return libelles;
    }

    @Test
    void choixSurLaCarteAPuce() throws Exception {
        JetonSoftHsm.preparer();
        // With the expiry check off, the expired card certificate stays in the list.
        Traitement traitement = new Traitement(parametres("carte", "verificationCertificatPerime", "false"));
        traitement.ajouterRestrictionTypeCertificatSignatureElectronique();
        // The choice runs on its own thread, so the test thread stays free to drive the window.
        new Thread(() -> traitement.selectionnerCertificat(TypeProvider.PKCS11, traitement.getTypeCertificats())).start();
        Window[] fenetre = new Window[1];
        List<String> proposes = listeProposee(traitement, fenetre);
        // Two certificates remain under the signature restriction, one of them the expired one.
        assertEquals(2, proposes.size(), proposes.toString());
        assertTrue(proposes.stream().anyMatch(l -> l.startsWith("Carte Expiree")), proposes.toString());

        // The index is picked by label prefix, because the list order is not relied on.
        PiloteFenetres.<JList<?>>agir(fenetre[0], "listeCertificats", liste -> {
            for (int i = 0; i < liste.getModel().getSize(); i++) {
                if (liste.getModel().getElementAt(i).toString().startsWith("Carte Signature")) {
                    liste.setSelectedIndex(i);
                }
            }
        });
        PiloteFenetres.cliquer(fenetre[0], "valider");
        KeyPair choisie = traitement.choisie.get(30, TimeUnit.SECONDS);
        assertEquals(JetonSoftHsm.SIGNATURE.getCertificate(), choisie.getCertificate());
        // Signing and then verifying against the certificate proves the token's private key is
        // usable and matches it.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(choisie.getPrivateKey());
        signature.update("réponse".getBytes());
        byte[] valeur = signature.sign();
        signature.initVerify(choisie.getCertificate());
        signature.update("réponse".getBytes());
        assertTrue(signature.verify(valeur));

        // avec la vérification des certificats périmés, l'expiré n'est pas proposé ; l'annulation ne choisit rien
        Traitement sansPerimes = new Traitement(parametres("carte-2", "verificationCertificatPerime", "true"));
        // This time no type restriction is given and the expiry check is on; the expired
        // certificate is gone while two are still offered.
        new Thread(() -> sansPerimes.selectionnerCertificat(TypeProvider.PKCS11)).start();
        proposes = listeProposee(sansPerimes, fenetre);
        assertEquals(2, proposes.size(), proposes.toString());
        assertTrue(proposes.stream().noneMatch(l -> l.startsWith("Carte Expiree")), proposes.toString());
        PiloteFenetres.cliquer(fenetre[0], "annuler");
        sansPerimes.termine.get(10, TimeUnit.SECONDS);
        assertFalse(sansPerimes.choisie.isDone());
    }

    @Test
    void restrictionsParTypeEtModeRgs() throws Exception {
        JetonSoftHsm.preparer();
        Pkcs11Handler.getInstance().setPkcs11LibsType(JaxbPkcs11Util.getPkcs11LibsType(new URL(serveur.url() + "/pcks11Libs.xml")));
        MagasinHandler magasin = MagasinHandler.getInstance();
        // Each call varies the types and the boolean. The results are sorted ids, so only
        // membership is compared, not order.
        assertEquals(List.of("Carte Chiffrement"), ids(magasin.recupererCertificats(TypeProvider.PKCS11, null, false, TypeCertificat.Chiffrement)));
        assertEquals(List.of("Carte Expiree", "Carte Signature"), ids(magasin.recupererCertificats(TypeProvider.PKCS11, null, true)));
        assertEquals(List.of("Carte Chiffrement", "Carte Expiree", "Carte Signature"),
                ids(magasin.recupererCertificats(TypeProvider.PKCS11, null, false, TypeCertificat.Chiffrement, TypeCertificat.SignatureElectronique)));
        assertTrue(ids(magasin.recupererCertificats(TypeProvider.PKCS11, null, false, TypeCertificat.Authentification)).contains("Carte Signature"));
    }

    private static List<String> ids(List<CertificatItem> items) {
        // Sorting makes the list comparisons above independent of the order the store returns.
        return items.stream().map(CertificatItem::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void envoiDUnResultatALaPage() throws Exception {
        // The result is sent without opening any window. The server copy keeps the non-ASCII "é"
        // and gains the initialisation's hashToken.
        new Traitement(parametres("envoi")).appelerServeurNodeJs(new JSONObject().put("methodeJavascriptRenvoiResultat", "afficher").put("valeur", "é"));
        JSONObject recu = attendre("envoi", 1).get(0);
        assertEquals("afficher", recu.getString("methodeJavascriptRenvoiResultat"));
        assertEquals("é", recu.getString("valeur"));
        assertEquals("hash-envoi", recu.getString("hashToken"));
    }

    @Test
    void choixDUnFichierSansVerification() throws Exception {
        File piece = new File(dossier, "offre.pdf");
        // 1234 zero bytes, so the reported "taille" can be checked exactly.
        Files.write(piece.toPath(), new byte[1234]);
        SelectionFichierApplet selection = new SelectionFichierApplet(parametres("fichier",
                "methodeJavascriptRenvoiResultat", "fichierChoisi", "signatureRequise", "false"));
        selection.init();
        // "piece-1" is the identifier echoed back in the result.
        selection.initialiser("piece-1", false, "pdf");
        selection.executer();
        PiloteFenetres.choisirFichiers(20_000, piece);
        JSONObject recu = attendre("fichier", 1).get(0);
        assertEquals("fichierChoisi", recu.getString("methodeJavascriptRenvoiResultat"));
        assertEquals("piece-1", recu.getString("identifiant"));
        assertEquals(piece.getAbsolutePath(), recu.getString("cheminFichier"));
        assertEquals(1234, recu.getLong("taille"));
    }
}
