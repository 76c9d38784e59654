/*
 * Pairs a base TypeProvider with a KSP flag, so the handler can tell an MSCAPI request routed to
 * KSP from a plain one while still passing on the base provider. getWindowsProvider and wrap hand
 * out two shared MSCAPI instances, one per flag value; other providers get a fresh wrapper each
 * time with the flag off. Equality and hashing use both fields, so two separate wrappers of the
 * same provider are equal.
 */
package fr.ralvitia.signature.client.KSP;

import fr.ralvitia.signature.commun.securite.provider.TypeProvider;

/**
 * Wrapper pour TypeProvider qui ajoute le support KSP (CNG)
 */
public class TypeProviderKSP {

    private final TypeProvider baseProvider;
    private final boolean isKSP;

    // Instances préfabriquées
    private static final TypeProviderKSP MSCAPI_CSP = new TypeProviderKSP(TypeProvider.MSCAPI, false);
    /**
     * Only getWindowsProvider can return this instance; wrap never sets the flag.
     */
    private static final TypeProviderKSP MSCAPI_KSP = new TypeProviderKSP(TypeProvider.MSCAPI, true);

    private TypeProviderKSP(TypeProvider baseProvider, boolean isKSP) {
        this.baseProvider = baseProvider;
        this.isKSP = isKSP;
    }

    /**
     * Retourne le provider Windows optimal (CSP ou KSP)
     */
    public static TypeProviderKSP getWindowsProvider(boolean preferKSP) {
        // With preferKSP false the CSP instance is returned without running the OS check.
        if (preferKSP && isKSPAvailable()) {
            return MSCAPI_KSP;
        }
        return MSCAPI_CSP;
    }

    /**
     * Wrapper pour un TypeProvider existant
     */
    public static TypeProviderKSP wrap(TypeProvider provider) {
        if (provider == TypeProvider.MSCAPI) {
            return MSCAPI_CSP; // Par défaut CSP
        }
        return new TypeProviderKSP(provider, false);
    }

    private static boolean isKSPAvailable() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        String osVersion = System.getProperty("os.version", "");
        if (osName.contains("windows")) {
            try {
                // Only the part before the first dot is parsed: "10.0" gives 10 and "6.1" gives 6,
                // both passing, while "5.1" gives 5 and fails; an empty or non-numeric version
                // throws and yields false.
                double version = Double.parseDouble(osVersion.split("\\.")[0]);
                return version >= 6.0; // Vista et supérieur
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // Getters qui délèguent au provider de base
    public TypeProvider getBaseProvider() {
        return baseProvider;
    }

    public boolean isKSP() {
        return isKSP;
    }

    public boolean isWindowsProvider() {
        return baseProvider == TypeProvider.MSCAPI;
    }

    /**
     * Retourne la classe KeyStore appropriée (KSP ou CSP)
     */
    public String getKeyStoreClassName() {
        // The KSP class name is returned only for the KSP-flagged MSCAPI wrapper; every other case
        // asks the base provider.
        if (isKSP && baseProvider == TypeProvider.MSCAPI) {
            return "sun.security.mscapi.CKeyStore";
        }
        return baseProvider.getKeyStoreVeritable();
    }

    public String getNom() {
        return baseProvider.getNom();
    }

    public String getType() {
        return baseProvider.getType();
    }

    @Override
    public String toString() {
        if (isKSP) {
            // The suffix tells the KSP instance apart in logs, giving MSCAPI_KSP instead of
            // MSCAPI.
            return baseProvider.name() + "_KSP";
        }
        return baseProvider.name();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TypeProviderKSP)) return false;
        TypeProviderKSP other = (TypeProviderKSP) obj;
        return baseProvider == other.baseProvider && isKSP == other.isKSP;
    }

    @Override
    public int hashCode() {
        return baseProvider.hashCode() * 31 + (isKSP ? 1 : 0);
    }
}
