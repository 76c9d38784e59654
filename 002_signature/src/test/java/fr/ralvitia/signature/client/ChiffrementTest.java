/*
 * Checks the encryption round trip and the choice of an encryption certificate. Envelopes made by
 * StandardChiffrementProcessor for several recipients have their key and IV recovered by
 * StandardChiffrementProcessorClient. The recovering key pair comes either from a PKCS12 key pair
 * or from a SoftHSM token reached over PKCS11. The data is then decrypted separately with plain
 * JCE in ouvrir, so a wrong key or IV makes the comparison fail. Three key pairs are made once per
 * class, and "etranger" is never a recipient.
 */
package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.client.commun.util.JaxbPkcs11Util;
import fr.ralvitia.signature.client.processor.StandardChiffrementProcessorClient;
import fr.ralvitia.signature.commun.exception.execution.CertificatDechiffrementIntrouvableException;
import fr.ralvitia.signature.commun.exception.execution.DechiffrementExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.chiffrement.ClefIV;
import fr.ralvitia.signature.commun.securite.chiffrement.EnveloppeXML;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.pkcs11.Pkcs11Handler;
import fr.ralvitia.signature.processor.StandardChiffrementProcessor;
import fr.ralvitia.signature.test.CertificatsDeTest;
import fr.ralvitia.signature.test.JetonSoftHsm;
import fr.ralvitia.signature.test.PiloteFenetres;
import fr.ralvitia.signature.test.PiloteFenetres.RepondeurMessages;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChiffrementTest {

    @TempDir
    static File dossier;

    static KeyPair premier;
    static KeyPair second;
    static KeyPair etranger;

    @BeforeAll
    static void biCles() throws Exception {
        premier = CertificatsDeTest.biCle("Destinataire Un");
        second = CertificatsDeTest.biCle("Destinataire Deux");
        etranger = CertificatsDeTest.biCle("Etranger");
        AbstractClientApplet.preparerPlusieursTraitements(1000);
    }

    /**
     * Decrypts with AES/CBC/PKCS5Padding straight from the JCE, so the recovered key and IV are
     * checked without relying on the processor's own decryption.
     */
    private static byte[] ouvrir(byte[] enveloppe, ClefIV clefIV) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clefIV.getClef(), "AES"), new IvParameterSpec(clefIV.getIv()));
        return aes.doFinal(EnveloppeXML.chargerEnveloppeXml(enveloppe).getDonneesChiffrees());
    }

    @Test
    void cleDuBlocRetrouveePourLUtilisateur() throws Exception {
        byte[] bloc = "contenu du pli".getBytes();
        // Both certificates are recipients, and the second one is used to open the envelope.
        byte[] enveloppe = new StandardChiffrementProcessor(Arrays.asList(premier.getCertificate(), second.getCertificate())).chiffrer(bloc);
        // comme le déchiffrement en ligne : l'enveloppe arrive en Base64 dans la réponse
        byte[] recue = Base64.decode(Base64.encodeBytes(enveloppe));

        ClefIV clefIV = new StandardChiffrementProcessorClient(TypeProvider.PKCS12, second).dechiffrerClefs(recue);
        // The returned ClefIV names the certificate it was recovered for.
        assertEquals(second.getCertificate(), clefIV.getCertificat());
        assertArrayEquals(bloc, ouvrir(recue, clefIV));
        // A key pair whose certificate is not among the recipients fails with the not-found
        // exception.
        assertThrows(CertificatDechiffrementIntrouvableException.class,
                () -> new StandardChiffrementProcessorClient(TypeProvider.PKCS12, etranger).dechiffrerClefs(recue));
    }

    @Test
    void cleDuBlocRetrouveeSurLaCarteAPuce() throws Exception {
        JetonSoftHsm.preparer();
        try (ServeurRemplacement serveur = new ServeurRemplacement(new File(dossier, "carte"));
             RepondeurMessages repondeur = new RepondeurMessages()) {
            // The PKCS11 library list is loaded from the server's XML so the handler can reach the
            // SoftHSM token.
            Pkcs11Handler.getInstance().setPkcs11LibsType(JaxbPkcs11Util.getPkcs11LibsType(new URL(serveur.url() + "/pcks11Libs.xml")));
            byte[] bloc = "pli de la carte".getBytes();
            byte[] enveloppe = new StandardChiffrementProcessor(Arrays.asList(premier.getCertificate(),
                    JetonSoftHsm.CHIFFREMENT.getCertificate())).chiffrer(bloc);

            // No key pair is given here; the matching key is found on the token.
            ClefIV clefIV = new StandardChiffrementProcessorClient(TypeProvider.PKCS11).dechiffrerClefs(enveloppe);
            assertEquals(JetonSoftHsm.CHIFFREMENT.getCertificate(), clefIV.getCertificat());
            assertArrayEquals(bloc, ouvrir(enveloppe, clefIV));

            // This envelope names only "premier", so the token holds no recipient certificate for
            // it.
            byte[] autre = new StandardChiffrementProcessor(Arrays.asList(premier.getCertificate())).chiffrer(bloc);
            assertThrows(CertificatDechiffrementIntrouvableException.class,
                    () -> new StandardChiffrementProcessorClient(TypeProvider.PKCS11).dechiffrerClefs(autre));
        }
    }

    @Test
    void verificationDUnCertificatDeChiffrement() throws Exception {
        File p12 = CertificatsDeTest.pkcs12(premier, new File(dossier, "chiffrement.p12"));
        try (ServeurRemplacement serveur = new ServeurRemplacement(new File(dossier, "bicle"))) {
            JSONObject parametres = new JSONObject().put("initialisation", new JSONObject().put("hostname", serveur.url())
                    .put("uriSignalisation", "").put("token", "bicle").put("hashToken", "h")
                    .put("methodeJavascriptRenvoiResultat", "certificatVerifie"));
            // comme l'action genererBiCle
            ExtractionBitCleApplet extraction = new ExtractionBitCleApplet(parametres);
            // init must come before the restriction and executer; executer then opens the PKCS12
            // file window driven below by component names.
            extraction.init();
            extraction.ajouterRestrictionTypeCertificatChiffrement();
            extraction.executer();
            Window fenetre = PiloteFenetres.attendreNom("cheminFichierP12", 20_000);
            PiloteFenetres.saisir(fenetre, "cheminFichierP12", p12.getPath());
            PiloteFenetres.saisir(fenetre, "motDePasse", CertificatsDeTest.MOT_DE_PASSE);
            PiloteFenetres.cliquer(fenetre, "valider");
            JSONObject recu = serveur.resultats(1, 30_000).get(0);
            assertEquals("certificatVerifie", recu.getString("methodeJavascriptRenvoiResultat"));
            // The expected value is Base64 with line breaks plus a trailing newline, as the server
            // receives it.
            assertEquals(Base64.encodeBytes(premier.getCertificate().getEncoded(), Base64.DO_BREAK_LINES) + "\n",
                    recu.getString("encodedCertificat"));

            // une clé privée qui ne va pas avec le certificat : rien n'est envoyé
            ExtractionBitCleApplet autre = new ExtractionBitCleApplet(parametres);
            autre.init();
            // A certificate paired with another certificate's private key is rejected in
            // onSelection before anything is sent.
            assertThrows(DechiffrementExecutionException.class,
                    () -> autre.onSelection(new KeyPair(premier.getCertificate(), second.getPrivateKey())));
            // After a 1 s pause the server must still hold only the first result.
            Thread.sleep(1000);
            assertTrue(serveur.resultats(2, 0).size() == 1);
        }
    }
}
