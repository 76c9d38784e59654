/*
 * Binds each digest algorithm's MessageDigest name to its XMLDSig digest URI and RSA signature
 * URI, so signing and verification choose all three together.
 */
package fr.ralvitia.signature.commun.securite.signature;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;

/**
 * Algorithmes d'empreinte, avec leur nom pour MessageDigest et leurs URI XMLDSig (empreinte et
 * signature RSA).
 */
public enum TypeAlgorithmHash {

    /**
     * The only constant, so verifier's reverse lookup by digest URI accepts SHA-1 alone.
     */
    SHA1("SHA-1", DigestMethod.SHA1, SignatureMethod.RSA_SHA1);

    private final String algorithme;

    private final String uriDigest;

    private final String uriSignatureRsa;

    TypeAlgorithmHash(String algorithme, String uriDigest, String uriSignatureRsa) {
        this.algorithme = algorithme;
        this.uriDigest = uriDigest;
        this.uriSignatureRsa = uriSignatureRsa;
    }

    public String getAlgorithme() {
        return algorithme;
    }

    public String getUriDigest() {
        return uriDigest;
    }

    public String getUriSignatureRsa() {
        return uriSignatureRsa;
    }
}
