package fr.ralvitia.signature.commun.util;

import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import net.iharder.Base64;

public final class CertificatUtil {

    private static final String FORMAT_DATE = "dd/MM/yyyy HH:mm:ss";

    /**
     * Usages d'un certificat, lus dans son extension KeyUsage : digitalSignature (0),
     * nonRepudiation (1), keyEncipherment (2), dataEncipherment (3). Un certificat sans cette
     * extension convient à tous les usages.
     */
    public enum TypeCertificat {

        SignatureElectronique(1),

        Authentification(0),

        Chiffrement(2, 3);

        private final int[] bitsKeyUsage;

        TypeCertificat(int... bitsKeyUsage) {
            this.bitsKeyUsage = bitsKeyUsage;
        }

        public boolean accepte(X509Certificate certificat) {
            boolean[] keyUsage = certificat.getKeyUsage();
            if (keyUsage == null) {
                return true;
            }
            for (int bit : bitsKeyUsage) {
                if (bit < keyUsage.length && keyUsage[bit]) {
                    return true;
                }
            }
            return false;
        }
    }

    private CertificatUtil() {
    }

    /**
     * @return true si la fin de validité du certificat est passée.
     */
    public static boolean estExpire(X509Certificate certificat) {
        return certificat.getNotAfter().before(new Date());
    }

    /**
     * @return le nom commun (CN) du nom distinctif, null s'il n'en a pas.
     */
    public static String getCN(X500Principal principal) {
        try {
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // nom illisible : pas de CN
        }
        return null;
    }

    /**
     * Renseigne le signataire, l'émetteur et les dates de validité du certificat.
     *
     * @return la cible renseignée.
     */
    public static <T extends InfosComplementairesCertificat> T extraireInformations(X509Certificate certificat, T cible) {
        String cnEmetteur = getCN(certificat.getIssuerX500Principal());
        cible.setSignataireComplet(certificat.getSubjectX500Principal().getName());
        cible.setSignatairePartiel(getCN(certificat.getSubjectX500Principal()));
        cible.setEmetteur(cnEmetteur != null ? cnEmetteur : certificat.getIssuerX500Principal().getName());
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE);
        cible.setDateValiditeDu(format.format(certificat.getNotBefore()));
        cible.setDateValiditeAu(format.format(certificat.getNotAfter()));
        return cible;
    }

    public static X509Certificate getX509Certificate(String certificatBase64) throws IOException, CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(certificatBase64)));
    }
}
