/*
 * Builds self-signed RSA certificates with chosen key usages and validity, reads certificates from
 * PEM or DER files, and writes a key pair to a PKCS#12 file under a fixed password, for use as
 * test identities.
 */
package fr.ralvitia.signature.test;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Bi-clés RSA et certificats auto-signés pour les tests, et leur fichier PKCS#12.
 */
public final class CertificatsDeTest {

    public static final String MOT_DE_PASSE = "secret";

    /**
     * Milliseconds in a day, as a long so that day counts multiplied by it are computed in long
     * arithmetic.
     */
    private static final long JOUR = 24L * 3600 * 1000;

    private CertificatsDeTest() {
    }

    /** Certificat valide, apte à signer et à chiffrer. */
    public static KeyPair biCle(String cn) throws Exception {
        // Default usages for signing and encryption, valid for 365 days counted from one day ago.
        return biCle(cn, KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment, 365);
    }

    /**
     * @param usages bits KeyUsage, 0 pour un certificat sans cette extension.
     * @param joursValidite négatif pour un certificat expiré.
     */
    public static KeyPair biCle(String cn, int usages, int joursValidite) throws Exception {
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        java.security.KeyPair cles = generateur.generateKeyPair();
        // An expired certificate starts 30 days back so its start stays before its end: with -10
        // it runs from 30 days ago to 10 days ago. Otherwise it starts one day back and is already
        // valid.
        Date debut = new Date(System.currentTimeMillis() - (joursValidite < 0 ? 30 : 1) * JOUR);
        Date fin = new Date(System.currentTimeMillis() + joursValidite * JOUR);
        X500Name nom = new X500Name("CN=" + cn + ",O=Ralvitia Test,C=FR");
        JcaX509v3CertificateBuilder constructeur = new JcaX509v3CertificateBuilder(nom,
                BigInteger.valueOf(System.nanoTime()), debut, fin, nom, cles.getPublic());
        if (usages != 0) {
            // The key usage extension is marked critical.
            constructeur.addExtension(Extension.keyUsage, true, new KeyUsage(usages));
        }
        X509Certificate certificat = new JcaX509CertificateConverter().getCertificate(
                constructeur.build(new JcaContentSignerBuilder("SHA256withRSA").build(cles.getPrivate())));
        return new KeyPair(certificat, cles.getPrivate());
    }

    /** Lit un certificat PEM ou DER. */
    public static X509Certificate certificat(File fichier) throws Exception {
        try (java.io.InputStream lecture = new java.io.FileInputStream(fichier)) {
            return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(lecture);
        }
    }

    /** Écrit la bi-clé dans un fichier PKCS#12 protégé par {@link #MOT_DE_PASSE}. */
    public static File pkcs12(KeyPair biCle, File fichier) throws Exception {
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and null password creates an empty store.
        magasin.load(null, null);
        // The key goes in under alias cle with its certificate as a one-element chain; the same
        // password protects the entry and the file.
        magasin.setKeyEntry("cle", biCle.getPrivateKey(), MOT_DE_PASSE.toCharArray(), new Certificate[] {biCle.getCertificate()});
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            magasin.store(sortie, MOT_DE_PASSE.toCharArray());
        }
        return fichier;
    }
}
