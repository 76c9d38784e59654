/*
 * Opens a PKCS#12 file with the caller's password and returns the certificate and private key of
 * its first key entry, using the same password to unlock the key. Each failure becomes a
 * RecuperationCertificatException with its own message: missing file, wrong password, unreadable
 * file, expired certificate when the check is asked for, unreadable key, or no key entry at all.
 */
package fr.ralvitia.signature.commun.securite.provider.pkcs12;

import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.logging.LogManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Lecture de la bi-clé d'un fichier PKCS#12 (.p12, .pfx) choisi par l'utilisateur.
 */
public final class Pkcs12Handler {

    private Pkcs12Handler() {
    }

    /**
     * @param verificationCertificatPerime true : un certificat expiré est refusé
     * @return la première entrée à clé privée du fichier, avec son certificat.
     */
    public static KeyPair getKeyPair(String cheminP12, String motDePasse, boolean verificationCertificatPerime)
            throws RecuperationCertificatException {
        // One char array serves both the file load and the getKey call below; a null password
        // fails here with NullPointerException.
        char[] mdp = motDePasse.toCharArray();
        KeyStore keyStore;
        try (InputStream entree = new FileInputStream(cheminP12)) {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(entree, mdp);
        } catch (FileNotFoundException e) {
            throw new RecuperationCertificatException("Le fichier PKCS#12 est introuvable : " + cheminP12, e);
        } catch (IOException e) {
            // The JDK PKCS12 keystore reports a wrong file password as an IOException whose cause
            // is UnrecoverableKeyException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new RecuperationCertificatException("Le mot de passe du fichier PKCS#12 est incorrect : " + cheminP12, e);
            }
            throw new RecuperationCertificatException("Le fichier PKCS#12 est illisible : " + cheminP12, e);
        } catch (GeneralSecurityException e) {
            throw new RecuperationCertificatException("Le fichier PKCS#12 est illisible : " + cheminP12, e);
        }

        try {
            // Entries are read in enumeration order. Certificate-only entries are skipped, and an
            // empty file falls through to the final throw.
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    LogManager.getInstance().afficherMessageInfo("Bi-clé lue dans le fichier PKCS#12 sous l'alias " + alias, Pkcs12Handler.class);
                    X509Certificate certificat = (X509Certificate) keyStore.getCertificate(alias);
                    // The expiry check comes before getKey, so an expired certificate is refused
                    // without reading the key.
                    if (verificationCertificatPerime && CertificatUtil.estExpire(certificat)) {
                        throw new RecuperationCertificatException("Le certificat du fichier PKCS#12 est expiré : " + cheminP12);
                    }
                    return new KeyPair(certificat, (PrivateKey) keyStore.getKey(alias, mdp));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RecuperationCertificatException("La clé privée du fichier PKCS#12 est illisible : " + cheminP12, e);
        }
        throw new RecuperationCertificatException("Le fichier PKCS#12 ne contient aucune clé privée : " + cheminP12);
    }
}
