package fr.ralvitia.signature.commun.securite.provider;

/**
 * Magasins de clés utilisables, avec le nom de leur fournisseur de sécurité, leur type de
 * KeyStore et la classe qui l'implémente.
 */
public enum TypeProvider {

    MSCAPI("SunMSCAPI", "Windows-MY", "sun.security.mscapi.CKeyStore$MY"),

    APPLE("Apple", "KeychainStore", "apple.security.KeychainStore"),

    PKCS11("SunPKCS11", "PKCS11", "sun.security.pkcs11.P11KeyStore"),

    PKCS12("SUN", "PKCS12", "sun.security.pkcs12.PKCS12KeyStore");

    private final String nom;

    private final String type;

    private final String keyStoreVeritable;

    TypeProvider(String nom, String type, String keyStoreVeritable) {
        this.nom = nom;
        this.type = type;
        this.keyStoreVeritable = keyStoreVeritable;
    }

    public String getNom() {
        return nom;
    }

    public String getType() {
        return type;
    }

    public String getKeyStoreVeritable() {
        return keyStoreVeritable;
    }
}
