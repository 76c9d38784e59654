/*
 * One entry of the certificate choice list. It keeps the store type and the alias needed to fetch
 * the key pair again, the certificate itself, and whether it comes from a smart card. toString
 * builds the label shown.
 */
package fr.ralvitia.signature.commun.securite.provider;

import fr.ralvitia.signature.commun.util.CertificatUtil;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/**
 * Une ligne du choix de certificat : le magasin, l'alias et le certificat.
 */
public class CertificatItem {

    private final TypeProvider typeProvider;

    /**
     * Keystore alias; MagasinHandler fills it with the alias under which the certificate was
     * found.
     */
    private final String id;

    private final X509Certificate certificat;

    /**
     * MagasinHandler sets it to true only for entries read from the PKCS11 store.
     */
    private final boolean smartCard;

    public CertificatItem(TypeProvider typeProvider, String id, X509Certificate certificat, boolean smartCard) {
        this.typeProvider = typeProvider;
        this.id = id;
        this.certificat = certificat;
        this.smartCard = smartCard;
    }

    public TypeProvider getTypeProvider() {
        return typeProvider;
    }

    public String getId() {
        return id;
    }

    public X509Certificate getCertificat() {
        return certificat;
    }

    public boolean isSmartCard() {
        return smartCard;
    }

    /**
     * Libellé affiché dans la liste : titulaire, émetteur et fin de validité.
     */
    @Override
    public String toString() {
        // Subject CN, issuer CN and expiry day, joined by " - ". SimpleDateFormat uses the default
        // time zone, so the day shown follows local time.
        return CertificatUtil.getCN(certificat.getSubjectX500Principal()) + " - "
                + CertificatUtil.getCN(certificat.getIssuerX500Principal()) + " - "
                + new SimpleDateFormat("dd/MM/yyyy").format(certificat.getNotAfter());
    }
}
