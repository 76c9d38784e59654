/*
 * Maps each key-store kind to the KeyStore type and the name of the security provider that offers
 * it. The table is filled once, when the class loads; the private constructor keeps new entries
 * from being made anywhere else.
 */
package fr.ralvitia.signature.generationcles;

import java.util.HashMap;
import java.util.Map;

public class KeyTypeProvider {

    private final String type;

    private final String nom;

    private KeyTypeProvider(String type, String nom) {
        this.type = type;
        this.nom = nom;
    }

    /**
     * Type du magasin de clés (KeyStore.getInstance).
     */
    public String getType() {
        return type;
    }

    /**
     * Nom du fournisseur de sécurité qui offre ce magasin.
     */
    public String getNom() {
        return nom;
    }

    /**
     * Looking up a kind with no entry returns null.
     */
    public static Map<KeyTypeProviderEnum, KeyTypeProvider> providers = new HashMap<KeyTypeProviderEnum, KeyTypeProvider>();

    static {
        // SunMSCAPI exists only on Windows and the Apple provider only on macOS.
        providers.put(KeyTypeProviderEnum.MSCAPI, new KeyTypeProvider("Windows-MY", "SunMSCAPI"));
        providers.put(KeyTypeProviderEnum.APPLE, new KeyTypeProvider("KeychainStore", "Apple"));
        providers.put(KeyTypeProviderEnum.PKCS11, new KeyTypeProvider("PKCS11", "SunPKCS11"));
        providers.put(KeyTypeProviderEnum.PKCS12, new KeyTypeProvider("PKCS12", "SUN"));
        providers.put(KeyTypeProviderEnum.JKS, new KeyTypeProvider("JKS", "SUN"));
        providers.put(KeyTypeProviderEnum.BC, new KeyTypeProvider("BKS", "BC"));
    }
}
