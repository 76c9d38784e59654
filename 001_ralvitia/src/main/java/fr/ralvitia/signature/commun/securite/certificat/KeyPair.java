/*
 * Immutable pair of a chosen X.509 certificate and its private key, as built by MagasinHandler.
 * The key is whatever the store returned for the alias, which can be null.
 */
package fr.ralvitia.signature.commun.securite.certificat;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Bi-clé choisie par l'utilisateur : son certificat et la clé privée associée.
 */
public class KeyPair {

    private final X509Certificate certificate;

    private final PrivateKey privateKey;

    public KeyPair(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
