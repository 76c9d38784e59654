package fr.ralvitia.pdfboxhelpers;

import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Lecture des champs du sujet d'un certificat.
 */
public class PdfPKCS7 {

    public static X509Name getSubjectFields(X509Certificate certificat) {
        return new X509Name(certificat.getSubjectX500Principal());
    }

    /**
     * Champs (CN, O, OU...) d'un nom distinctif.
     */
    public static class X509Name {

        private final X500Principal nom;

        X509Name(X500Principal nom) {
            this.nom = nom;
        }

        /**
         * @return la valeur du champ (même lecture que CertificatUtil.getCN pour "CN"), null s'il
         *         est absent.
         */
        public String getField(String champ) {
            try {
                for (Rdn rdn : new LdapName(nom.getName()).getRdns()) {
                    if (champ.equalsIgnoreCase(rdn.getType())) {
                        return rdn.getValue().toString();
                    }
                }
            } catch (InvalidNameException e) {
                // nom illisible : pas de champ
            }
            return null;
        }
    }
}
