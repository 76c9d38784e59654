/*
 * Prepares a SoftHSM2 token for tests once per JVM, in the static initializer. It empties the
 * token directory beside the SOFTHSM2_CONF file, rewrites that configuration and initializes a
 * fresh token with the test PIN. It then stores three generated key pairs on the token through the
 * SunPKCS11 provider, each under its certificate's CN as alias.
 */
package fr.ralvitia.signature.test;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * Carte à puce des tests : un jeton SoftHSM2 (dossier et configuration désignés par la variable
 * SOFTHSM2_CONF que le pom donne aux tests), préparé une fois par exécution avec trois bi-clés :
 * signature, chiffrement, et signature expirée.
 */
public final class JetonSoftHsm {

    public static final String BIBLIOTHEQUE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "1234";

    public static final KeyPair SIGNATURE;
    public static final KeyPair CHIFFREMENT;
    public static final KeyPair EXPIRE;

    static {
        try {
            File configuration = new File(System.getenv("SOFTHSM2_CONF"));
            File jetons = new File(configuration.getParentFile(), "tokens");
            // Removing the token directory first makes every run start from an empty token store.
            ServeurRemplacement.executer(new ProcessBuilder("rm", "-rf", jetons.getPath()));
            jetons.mkdirs();
            Files.write(configuration.toPath(), ("directories.tokendir = " + jetons.getAbsolutePath() + "\n"
                    + "objectstore.backend = file\n").getBytes(StandardCharsets.UTF_8));
            ServeurRemplacement.executer(new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "ralvitia",
                    "--so-pin", "12345678", "--pin", PIN));
            SIGNATURE = CertificatsDeTest.biCle("Carte Signature", KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 365);
            CHIFFREMENT = CertificatsDeTest.biCle("Carte Chiffrement", KeyUsage.keyEncipherment, 365);
            // Non-repudiation only, with validity ending 10 days ago.
            EXPIRE = CertificatsDeTest.biCle("Carte Expiree", KeyUsage.nonRepudiation, -10);

            Provider provider = Security.getProvider("SunPKCS11").configure("--name=JetonDeTest\nlibrary=" + BIBLIOTHEQUE);
            KeyStore jeton = KeyStore.getInstance("PKCS11", provider);
            jeton.load(null, PIN.toCharArray());
            for (KeyPair biCle : new KeyPair[] {SIGNATURE, CHIFFREMENT, EXPIRE}) {
                // The entry password is null; the store was opened with the PIN in load.
                jeton.setKeyEntry(alias(biCle), biCle.getPrivateKey(), null, new Certificate[] {biCle.getCertificate()});
            }
        } catch (Exception e) {
            // Any failure leaves the class unusable; later uses of it then fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private JetonSoftHsm() {
    }

    /** Alias de la bi-clé sur le jeton. */
    public static String alias(KeyPair biCle) {
        // Keeps what follows CN= up to the next comma or the end of the name, e.g. Carte
        // Signature.
        return biCle.getCertificate().getSubjectX500Principal().getName().replaceAll(".*CN=([^,]+).*", "$1");
    }

    /** Prépare le jeton (au premier appel). */
    public static void preparer() {
    }
}
