/*
 * Wraps the inherited certificate-store handler so that every store, key-pair and certificate
 * lookup first resolves the requested provider through TypeProviderKSP. When the request is
 * MSCAPI, auto-selection is on and the platform check passes, the lookup is tagged as KSP, which
 * sets two SunMSCAPI CNG system properties once before delegating. The parent always receives the
 * base provider, so the tag changes only that environment setup, not which provider the parent
 * uses. Three static flags, shared by all callers of the singleton, steer the selection and record
 * whether setup is done; static helpers report diagnostics and probe the Windows-MY key store.
 */
package fr.ralvitia.signature.client.KSP;

import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.provider.CertificatItem;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.logging.LogManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Set;

/**
 * Handler pour les magasins de certificats avec support KSP (CNG)
 * Hérite de MagasinHandler et ajoute l'intelligence de détection automatique
 */
public class MagasinHandlerKSP extends MagasinHandler {

    /**
     * Lazily created single instance; the private constructor leaves getInstance as the only way
     * to obtain the handler.
     */
    private static MagasinHandlerKSP instance;
    /**
     * Defaults to true, so MSCAPI requests switch to KSP whenever the platform check in
     * TypeProviderKSP passes; forceKSP below changes only logging in resolveProvider.
     */
    private static boolean autoSelectKSP = true;
    private static boolean forceKSP = false;
    /**
     * Set only after configureKSPEnvironment finishes without an exception and cleared by
     * resetKSPConfiguration; while it is true the property setup is skipped.
     */
    private static boolean kspConfigured = false;

    private MagasinHandlerKSP() {
        super();
    }

    public static MagasinHandlerKSP getInstance() {
        if (instance == null) {
            instance = new MagasinHandlerKSP();
        }
        return instance;
    }

    /**
     * Résout le TypeProvider approprié en gérant l'auto-sélection KSP
     */
    private TypeProviderKSP resolveProvider(TypeProvider requestedProvider) {
        // A null request gives a wrapper of null, so the parent receives the null provider.
        if (requestedProvider == null) {
            return TypeProviderKSP.wrap(null);
        }

        // Auto-sélection KSP si demandé
        if (requestedProvider == TypeProvider.MSCAPI && autoSelectKSP) {
            // getWindowsProvider(true) returns the shared KSP instance only when the OS check
            // passes and the CSP instance otherwise, so isKSP decides whether the switch happens.
            TypeProviderKSP kspProvider = TypeProviderKSP.getWindowsProvider(true);
            if (kspProvider.isKSP()) {
                LogManager.getInstance().afficherMessageInfo(
                        "Auto-sélection KSP: basculement de " + requestedProvider + " vers KSP",
                        this.getClass());
                // The returned wrapper still has MSCAPI as its base, so the parent gets the same
                // provider as requested and the only difference is that callers run
                // configureKSPEnvironment first.
                return kspProvider;
            }
        }

        // Si forceKSP est activé, signaler que KSP n'est pas disponible
        if (forceKSP && requestedProvider == TypeProvider.MSCAPI) {
            TypeProviderKSP kspProvider = TypeProviderKSP.getWindowsProvider(true);
            // This only logs; the request still falls through to the CSP wrapper below.
            if (!kspProvider.isKSP()) {
                LogManager.getInstance().afficherMessageErreur(
                        "KSP forcé mais non disponible sur ce système",
                        this.getClass());
            }
        }

        // MSCAPI maps to the shared CSP instance, and any other provider gets a fresh wrapper with
        // the KSP flag off.
        return TypeProviderKSP.wrap(requestedProvider);
    }

    @Override
    public List<CertificatItem> recupererCertificats(TypeProvider typeProvider,
                                                     Set<String> hashCodes,
                                                     boolean filtrerSignatureModeRGS,
                                                     CertificatUtil.TypeCertificat... typeCertificats)
            throws RecuperationCertificatException {

        // Each override follows the same resolve, configure, delegate order, so the properties are
        // already in place when the parent method runs.
        TypeProviderKSP resolvedProvider = resolveProvider(typeProvider);

        if (resolvedProvider.isKSP()) {
            configureKSPEnvironment();
        }

        // Appeler la méthode parente avec le provider de base
        return super.recupererCertificats(
                resolvedProvider.getBaseProvider(),
                hashCodes,
                filtrerSignatureModeRGS,
                typeCertificats
        );
    }

    @Override
    public KeyPair getKeyPair(TypeProvider typeProvider, String alias)
            throws RecuperationCertificatException {

        TypeProviderKSP resolvedProvider = resolveProvider(typeProvider);

        if (resolvedProvider.isKSP()) {
            configureKSPEnvironment();
        }

        return super.getKeyPair(resolvedProvider.getBaseProvider(), alias);
    }

    @Override
    public KeyPair getKeyPair(TypeProvider typeProvider, BigInteger serial, String emetteur)
            throws RecuperationCertificatException {

        TypeProviderKSP resolvedProvider = resolveProvider(typeProvider);

        if (resolvedProvider.isKSP()) {
            configureKSPEnvironment();
        }

        return super.getKeyPair(resolvedProvider.getBaseProvider(), serial, emetteur);
    }

    @Override
    public KeyPair getKeyPair(KeyStore keyStore, TypeProvider typeProvider,
                              BigInteger serial, String issuer)
            throws RecuperationCertificatException {

        // The caller-supplied KeyStore is passed through unchanged; only the provider argument is
        // resolved.
        TypeProviderKSP resolvedProvider = resolveProvider(typeProvider);

        if (resolvedProvider.isKSP()) {
            configureKSPEnvironment();
        }

        return super.getKeyPair(keyStore, resolvedProvider.getBaseProvider(),
                serial, issuer);
    }

    @Override
    public KeyStore getKeyStore(TypeProvider typeProvider, boolean reparerAlias)
            throws RecuperationCertificatException {

        TypeProviderKSP resolvedProvider = resolveProvider(typeProvider);

        if (resolvedProvider.isKSP()) {
            configureKSPEnvironment();
        }

        return super.getKeyStore(resolvedProvider.getBaseProvider(), reparerAlias);
    }

    /**
     * Configure l'environnement système pour KSP/CNG
     */
    private void configureKSPEnvironment() {
        // After one successful run, later KSP-resolved lookups skip the setup until
        // resetKSPConfiguration clears the flag.
        if (kspConfigured) {
            return;
        }

        // System properties are JVM-wide, so these values are visible to all code in the process,
        // not only to this handler.
        try {
            // Configurer les propriétés système pour KSP
            System.setProperty("sun.security.mscapi.cngKeyStoreName", "Windows-MY");
            System.setProperty("sun.security.mscapi.cngCertStoreName", "MY");

            LogManager.getInstance().afficherMessageInfo(
                    "✅ Propriétés système KSP configurées : " +
                            "cngKeyStoreName=Windows-MY, " +
                            "cngCertStoreName=MY",
                    this.getClass());

            // Vérifier la version du provider SunMSCAPI
            Provider sunMSCAPI = Security.getProvider("SunMSCAPI");
            // When SunMSCAPI is not registered, only the version logging is skipped; this is not
            // an error and the flag is still set below.
            if (sunMSCAPI != null) {
                String version = getProviderVersion(sunMSCAPI);
                LogManager.getInstance().afficherMessageInfo(
                        "SunMSCAPI Provider version: " + version,
                        this.getClass());
            }

            LogManager.getInstance().afficherMessageInfo(
                    "Configuration KSP/CNG activée pour compatibilité Windows KB5066835",
                    this.getClass());

            // Set last, so an exception in any earlier step leaves it false and the whole setup is
            // tried again on the next KSP-resolved call.
            kspConfigured = true;

        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller's lookup still goes on to the
            // parent.
            LogManager.getInstance().afficherMessageErreur(
                    "Erreur lors de la configuration KSP: " + e.getMessage(),
                    this.getClass());
        }
    }

    /**
     * Récupère la version du provider via réflexion
     */
    private String getProviderVersion(Provider provider) {
        // getVersionStr is looked up reflectively; any failure, such as the method not existing,
        // falls back to the numeric getVersion turned into a string.
        try {
            // getVersionStr() si disponible
            return (String) provider.getClass().getMethod("getVersionStr").invoke(provider);
        } catch (Exception e) {
            // Fallback : utiliser getVersion()
            return String.valueOf(provider.getVersion());
        }
    }

    // ========== Méthodes de configuration statique ==========

    /**
     * Active/désactive l'auto-sélection KSP
     */
    public static void setAutoSelectKSP(boolean enable) {
        // Takes effect on the next resolveProvider call; kspConfigured and the system properties
        // are left as they are.
        autoSelectKSP = enable;
        LogManager.getInstance().afficherMessageInfo(
                "Auto-sélection KSP " + (enable ? "activée" : "désactivée"),
                MagasinHandlerKSP.class);
    }

    /**
     * Active/désactive le mode KSP forcé
     */
    public static void setForceKSP(boolean force) {
        // Changes only whether resolveProvider logs an error when KSP is unavailable for an MSCAPI
        // request.
        forceKSP = force;
        LogManager.getInstance().afficherMessageInfo(
                "Mode KSP forcé " + (force ? "activé" : "désactivé"),
                MagasinHandlerKSP.class);
    }

    /**
     * Réinitialise la configuration KSP
     */
    public static void resetKSPConfiguration() {
        // Clearing the flag together with the properties makes the next KSP-resolved lookup set
        // them again.
        kspConfigured = false;
        System.clearProperty("sun.security.mscapi.cngKeyStoreName");
        System.clearProperty("sun.security.mscapi.cngCertStoreName");
        LogManager.getInstance().afficherMessageInfo(
                "Configuration KSP réinitialisée",
                MagasinHandlerKSP.class);
    }

    /**
     * Retourne les informations de diagnostic
     */
    public static String getDiagnosticInfo() {
        // Builds a newline-separated report from the static flags, the system properties and live
        // provider checks without changing any state.
        StringBuilder info = new StringBuilder();
        info.append("=== MagasinHandlerKSP Diagnostic ===\n");
        info.append("Auto-sélection KSP: ").append(autoSelectKSP ? "ACTIVÉ" : "DÉSACTIVÉ").append("\n");
        info.append("Mode KSP forcé: ").append(forceKSP ? "ACTIVÉ" : "DÉSACTIVÉ").append("\n");
        info.append("KSP configuré: ").append(kspConfigured ? "OUI" : "NON").append("\n");
        info.append("OS: ").append(System.getProperty("os.name")).append("\n");
        info.append("OS Version: ").append(System.getProperty("os.version")).append("\n");
        info.append("Java Version: ").append(System.getProperty("java.version")).append("\n");

        // Info sur les propriétés système
        String cngKeyStore = System.getProperty("sun.security.mscapi.cngKeyStoreName", "NON CONFIGURÉ");
        String cngCertStore = System.getProperty("sun.security.mscapi.cngCertStoreName", "NON CONFIGURÉ");
        info.append("CNG KeyStore: ").append(cngKeyStore).append("\n");
        info.append("CNG CertStore: ").append(cngCertStore).append("\n");

        // Info sur le provider SunMSCAPI
        Provider sunMSCAPI = Security.getProvider("SunMSCAPI");
        if (sunMSCAPI != null) {
            String version = getProviderVersionStatic(sunMSCAPI);
            info.append("SunMSCAPI Provider: ").append(version).append("\n");
        } else {
            info.append("SunMSCAPI Provider: NON DISPONIBLE\n");
        }

        // Provider recommandé
        TypeProviderKSP windowsProvider = TypeProviderKSP.getWindowsProvider(true);
        info.append("Provider Windows recommandé: ").append(windowsProvider).append("\n");
        info.append("KSP disponible: ").append(windowsProvider.isKSP() ? "OUI" : "NON").append("\n");

        return info.toString();
    }

    /**
     * Static twin of getProviderVersion for use from the static diagnostic method, with the same
     * fallback to getVersion.
     */
    private static String getProviderVersionStatic(Provider provider) {
        try {
            return (String) provider.getClass().getMethod("getVersionStr").invoke(provider);
        } catch (Exception e) {
            return String.valueOf(provider.getVersion());
        }
    }

    /**
     * Vérifie si KSP est correctement utilisé en testant la connexion
     */
    public static boolean testKSPConnection() {
        // Any failure, such as SunMSCAPI or the Windows-MY type being unavailable, a load error or
        // refused reflective access, is caught and reported as false.
        try {
            KeyStore keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            keyStore.load(null, null);

            // Vérifier si c'est vraiment KSP via réflexion
            Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
            field.setAccessible(true);
            Object spi = field.get(keyStore);

            String className = spi.getClass().getName();
            // The result rests only on a substring match: an SPI class name containing CKeyStore
            // counts as KSP, and any other name as CSP.
            boolean isKSP = className.contains("CKeyStore");

            if (isKSP) {
                LogManager.getInstance().afficherMessageInfo(
                        "✅ Test de connexion KSP réussi - Classe: " + className,
                        MagasinHandlerKSP.class);
            } else {
                LogManager.getInstance().afficherMessageInfo(
                        "⚠️  Test de connexion réussi mais utilise CSP - Classe: " + className,
                        MagasinHandlerKSP.class);
            }

            return isKSP;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(
                    "❌ Test de connexion KSP échoué: " + e.getMessage(),
                    MagasinHandlerKSP.class);
            return false;
        }
    }
}
