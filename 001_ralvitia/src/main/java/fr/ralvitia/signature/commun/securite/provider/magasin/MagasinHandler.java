package fr.ralvitia.signature.commun.securite.provider.magasin;

import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.provider.CertificatItem;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.pkcs11.Pkcs11Handler;
import fr.ralvitia.signature.commun.util.CertificatUtil.TypeCertificat;
import fr.ralvitia.signature.logging.LogManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Accès aux magasins de certificats du système (Windows-MY, trousseau macOS) et aux cartes à puce
 * (PKCS#11). Singleton remplaçable : MainApplication y place par réflexion la sous-classe propre
 * au système.
 */
public class MagasinHandler {

    private static MagasinHandler magasinHandler;

    protected MagasinHandler() {
    }

    public static MagasinHandler getInstance() {
        if (magasinHandler == null) {
            magasinHandler = new MagasinHandler();
        }
        return magasinHandler;
    }

    /**
     * Certificats à clé privée du magasin. Les certificats expirés sont gardés.
     *
     * @param hashCodes                null : pas de filtre ; sinon les hashCode (en texte) des certificats gardés
     * @param filtrerSignatureModeRGS  ne garder que les certificats de non-répudiation (profil signature RGS)
     * @param typeCertificats          un certificat doit convenir à l'un des types donnés (aucun : pas de restriction)
     */
    public List<CertificatItem> recupererCertificats(TypeProvider typeProvider, Set<String> hashCodes, boolean filtrerSignatureModeRGS,
                                                     TypeCertificat... typeCertificats) throws RecuperationCertificatException {
        KeyStore keyStore = getKeyStore(typeProvider, false);
        List<CertificatItem> certificats = new ArrayList<CertificatItem>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (!keyStore.isKeyEntry(alias) || !(certificate instanceof X509Certificate)) {
                    continue;
                }
                X509Certificate certificat = (X509Certificate) certificate;
                if ((hashCodes == null || hashCodes.contains(Integer.toString(certificat.hashCode())))
                        && (!filtrerSignatureModeRGS || estNonRepudiation(certificat))
                        && accepte(certificat, typeCertificats)) {
                    certificats.add(new CertificatItem(typeProvider, alias, certificat, typeProvider == TypeProvider.PKCS11));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RecuperationCertificatException("Impossible de lire les certificats du magasin " + typeProvider, e);
        }
        LogManager.getInstance().afficherMessageInfo(certificats.size() + " certificat(s) retenu(s) dans le magasin " + typeProvider, getClass());
        return certificats;
    }

    /**
     * @return la bi-clé sous cet alias, null si le magasin ne l'a pas.
     */
    public KeyPair getKeyPair(TypeProvider typeProvider, String alias) throws RecuperationCertificatException {
        return lireBiCle(getKeyStore(typeProvider, false), alias);
    }

    /**
     * @return la bi-clé du magasin sous cet alias, null s'il ne l'a pas.
     */
    public static KeyPair lireBiCle(KeyStore keyStore, String alias) throws RecuperationCertificatException {
        try {
            X509Certificate certificat = (X509Certificate) keyStore.getCertificate(alias);
            if (certificat == null) {
                return null;
            }
            return new KeyPair(certificat, (PrivateKey) keyStore.getKey(alias, null));
        } catch (GeneralSecurityException e) {
            throw new RecuperationCertificatException("Impossible de lire la bi-clé " + alias + " du magasin " + keyStore.getType(), e);
        }
    }

    /**
     * @return la bi-clé du certificat de ce numéro de série et de cet émetteur, null si le magasin ne l'a pas.
     */
    public KeyPair getKeyPair(TypeProvider typeProvider, BigInteger serial, String emetteur) throws RecuperationCertificatException {
        return getKeyPair(getKeyStore(typeProvider, false), typeProvider, serial, emetteur);
    }

    /**
     * @param issuer émetteur comparé à certificat.getIssuerDN().toString()
     * @return la bi-clé trouvée dans ce magasin, null s'il ne l'a pas.
     */
    public KeyPair getKeyPair(KeyStore keyStore, TypeProvider typeProvider, BigInteger serial, String issuer) throws RecuperationCertificatException {
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (keyStore.isKeyEntry(alias) && certificate instanceof X509Certificate) {
                    X509Certificate certificat = (X509Certificate) certificate;
                    if (certificat.getSerialNumber().equals(serial) && certificat.getIssuerDN().toString().equals(issuer)) {
                        return new KeyPair(certificat, (PrivateKey) keyStore.getKey(alias, null));
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RecuperationCertificatException("Impossible de lire les bi-clés du magasin " + typeProvider, e);
        }
        return null;
    }

    /**
     * @param reparerAlias sans effet : depuis Java 13, SunMSCAPI donne des alias uniques
     */
    public KeyStore getKeyStore(TypeProvider typeProvider, boolean reparerAlias) throws RecuperationCertificatException {
        switch (typeProvider) {
            case PKCS11:
                return Pkcs11Handler.getInstance().getKeyStore();
            case PKCS12:
                throw new RecuperationCertificatException("Aucun magasin système pour PKCS12 : le certificat se lit dans un fichier");
            default:
                try {
                    KeyStore keyStore = KeyStore.getInstance(typeProvider.getType(), typeProvider.getNom());
                    keyStore.load(null, null);
                    return keyStore;
                } catch (IOException | GeneralSecurityException e) {
                    throw new RecuperationCertificatException("Impossible d'ouvrir le magasin de certificats " + typeProvider.getType(), e);
                }
        }
    }

    private static boolean estNonRepudiation(X509Certificate certificat) {
        boolean[] keyUsage = certificat.getKeyUsage();
        return keyUsage != null && keyUsage.length > 1 && keyUsage[1];
    }

    private static boolean accepte(X509Certificate certificat, TypeCertificat... typeCertificats) {
        if (typeCertificats.length == 0) {
            return true;
        }
        for (TypeCertificat typeCertificat : typeCertificats) {
            if (typeCertificat.accepte(certificat)) {
                return true;
            }
        }
        return false;
    }
}
