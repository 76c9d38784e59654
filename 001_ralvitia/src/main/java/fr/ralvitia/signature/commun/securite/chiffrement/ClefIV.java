package fr.ralvitia.signature.commun.securite.chiffrement;

import java.security.cert.X509Certificate;

/**
 * Clé AES et vecteur d'initialisation d'un bloc pour un certificat destinataire : chiffrés par RSA
 * dans l'enveloppe, en clair une fois déchiffrés.
 */
public class ClefIV {

    private final byte[] clef;

    private final byte[] iv;

    private final X509Certificate certificat;

    public ClefIV(byte[] clef, byte[] iv, X509Certificate certificat) {
        this.clef = clef;
        this.iv = iv;
        this.certificat = certificat;
    }

    public byte[] getClef() {
        return clef;
    }

    public byte[] getIv() {
        return iv;
    }

    public X509Certificate getCertificat() {
        return certificat;
    }
}
