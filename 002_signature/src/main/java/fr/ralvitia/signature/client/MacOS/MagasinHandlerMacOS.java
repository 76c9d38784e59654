/*
 * Adds a macOS keychain setup step in front of the inherited certificate store lookups, then hands
 * each request to the parent handler with the provider unchanged. Every public lookup override
 * runs the same sequence: the provider passes through resolveProvider, and then, for APPLE on
 * macOS, configureMacOSEnvironment runs before the call is delegated to super. Configuration
 * touches JVM-wide state: the security provider list and four system properties. A static flag
 * that all callers share makes it run its full body only until it first reaches its end. The
 * static helpers report on that state, clear it or probe the keychain directly, and none of them
 * triggers configuration.
 */
package fr.ralvitia.signature.client.MacOS;

import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.provider.CertificatItem;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.logging.LogManager;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Set;

/**
 * Implémentation spécifique de MagasinHandler pour macOS
 * utilisant le KeychainStore d'Apple
 */
public class MagasinHandlerMacOS extends MagasinHandler {

    /**
     * Lazily created single instance, built on the first getInstance call. There is no locking, so
     * concurrent first calls can each construct one.
     */
    private static MagasinHandlerMacOS instance;
    /**
     * Static, so it is shared by every caller in the JVM. It becomes true only when
     * configureMacOSEnvironment reaches its end, and false again only through
     * resetMacOSConfiguration.
     */
    private static boolean macOSConfigured = false;

    /**
     * Private so that instances come only from getInstance.
     */
    private MagasinHandlerMacOS() {
    }

    public static MagasinHandlerMacOS getInstance() {
        if (instance == null) {
            instance = new MagasinHandlerMacOS();
        }
        return instance;
    }

    /**
     * Vérifie si on est sur macOS
     */
    private static boolean isMacOS() {
        // The empty default avoids a null when the property is absent, and lowercasing makes the
        // match case-insensitive. For example, "Mac OS X" becomes "mac os x", which contains
        // "mac".
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("darwin");
    }

    /**
     * Configure l'environnement macOS si le provider Apple est demandé sur macOS,
     * puis renvoie le provider demandé tel quel
     */
    private TypeProvider resolveProvider(TypeProvider typeProvider) {
        // A null provider is returned as null without configuration, so the parent method receives
        // null.
        if (typeProvider == null) {
            return null;
        }

        // Only the APPLE provider on a macOS host triggers setup. Every other provider, or APPLE
        // on another OS, passes through untouched.
        if (typeProvider == TypeProvider.APPLE && isMacOS()) {
            configureMacOSEnvironment();
        }
        
        return typeProvider;
    }

    /**
     * Surcharge de la méthode principale de récupération pour gérer
     * l'initialisation du KeychainStore macOS
     */
    @Override
    public List<CertificatItem> recupererCertificats(final TypeProvider typeProvider,
                                                     final Set<String> hashCodes,
                                                     final boolean filtrerSignatureModeRGS,
                                                     final CertificatUtil.TypeCertificat... typeCertificats) throws RecuperationCertificatException {

        // Résoudre le provider pour macOS
        TypeProvider typeProviderResolu = resolveProvider(typeProvider);
        
        // Prints the provider as passed in, to standard output rather than through LogManager.
        System.out.println("Provider demandé : " + typeProvider);
        
        // Configuration spéciale pour le KeychainStore
        if (typeProviderResolu == TypeProvider.APPLE && isMacOS()) {
            // As in resolveProvider, only macOS is configured. There the flag makes this second
            // call a no-op.
            configureMacOSEnvironment();
        }
        
        // The provider passed to super is the same value received, because resolveProvider never
        // substitutes one.
        return super.recupererCertificats(typeProviderResolu, hashCodes, filtrerSignatureModeRGS, typeCertificats);
    }

    /**
     * Surcharge pour récupérer la paire de clé avec alias
     */
    @Override
    public KeyPair getKeyPair(TypeProvider typeProvider, String alias) throws RecuperationCertificatException {
        // Résoudre le provider pour macOS
        TypeProvider typeProviderResolu = resolveProvider(typeProvider);
        
        // As in recupererCertificats, APPLE triggers configuration here on macOS only.
        if (typeProviderResolu == TypeProvider.APPLE && isMacOS()) {
            // Runs even after resolveProvider has already configured, relying on the flag to skip
            // the work. If the earlier attempt threw before the flag was set, this call repeats
            // the whole sequence.
            configureMacOSEnvironment();
        }
        
        // Delegates the alias lookup to the parent once the keychain environment is prepared.
        return super.getKeyPair(typeProviderResolu, alias);
    }

    /**
     * Surcharge pour récupérer la paire de clé avec numéro de série
     */
    @Override
    public KeyPair getKeyPair(TypeProvider typeProvider, BigInteger serial, String emetteur) throws RecuperationCertificatException {
        // Résoudre le provider pour macOS
        TypeProvider typeProviderResolu = resolveProvider(typeProvider);
        
        // The same APPLE/macOS guard as the other overrides, so serial-and-issuer lookups also see
        // a configured environment.
        if (typeProviderResolu == TypeProvider.APPLE && isMacOS()) {
            configureMacOSEnvironment();
        }
        
        // The serial number and issuer are forwarded unchanged to the parent lookup.
        return super.getKeyPair(typeProviderResolu, serial, emetteur);
    }

    /**
     * Surcharge pour récupérer la paire de clé dans un KeyStore spécifique
     */
    @Override
    public KeyPair getKeyPair(final KeyStore keyStore,
                              final TypeProvider typeProvider,
                              final BigInteger serial,
                              final String issuer) throws RecuperationCertificatException {
        // Résoudre le provider pour macOS
        TypeProvider typeProviderResolu = resolveProvider(typeProvider);
        
        // Configuration still runs here even though the caller supplies its own KeyStore, because
        // the provider argument alone decides it.
        if (typeProviderResolu == TypeProvider.APPLE && isMacOS()) {
            configureMacOSEnvironment();
        }
        
        // The caller's KeyStore is passed through as given; only the environment around it is
        // prepared.
        return super.getKeyPair(keyStore, typeProviderResolu, serial, issuer);
    }

    /**
     * Surcharge pour récupérer un KeyStore spécifique
     */
    @Override
    public KeyStore getKeyStore(final TypeProvider typeProvider, final boolean reparerAlias) throws RecuperationCertificatException {
        // Résoudre le provider pour macOS
        TypeProvider typeProviderResolu = resolveProvider(typeProvider);
        
        // Prepares the environment before the parent builds or repairs the store. The reparerAlias
        // flag is forwarded untouched.
        if (typeProviderResolu == TypeProvider.APPLE && isMacOS()) {
            configureMacOSEnvironment();
        }
        
        return super.getKeyStore(typeProviderResolu, reparerAlias);
    }

    /**
     * Configuration de l'environnement macOS pour le KeychainStore
     */
    private void configureMacOSEnvironment() {
        // Early exit once a previous run has reached its end; resetMacOSConfiguration is the only
        // way to re-enable the full sequence.
        if (macOSConfigured) {
            return; // Déjà configuré
        }

        // The outer catch turns any unexpected failure into a log message, so callers never see an
        // exception from setup. A failure here leaves the flag false, so the next call retries.
        try {
            // Log de l'initialisation macOS
            LogManager.getInstance().afficherMessageInfo("🍎 Configuration de l'environnement macOS KeychainStore...", this.getClass());

            // Vérifier que le provider Apple est correctement enregistré
            Provider appleProvider = Security.getProvider("Apple");
            // Looks up the provider registered under the name "Apple". If it is absent, the code
            // tries to load it by class name through reflection.
            if (appleProvider == null) {
                LogManager.getInstance().afficherMessageErreur("❌ Provider Apple non disponible! Tentative d'ajout manuel...", this.getClass());
                
                // Fallback: essayer d'ajouter manuellement le provider Apple
                try {
                    // Reflection keeps the class from being a compile-time dependency, so this
                    // code also builds and loads where that class does not exist.
                    Class<?> appleProviderClass = Class.forName("apple.security.AppleProvider");
                    // Class.newInstance needs a public no-argument constructor. Any failure,
                    // including a missing class, falls into the catch below and setup continues.
                    Provider provider = (Provider) appleProviderClass.newInstance();
                    // addProvider appends the provider at the lowest priority. It has no effect if
                    // a provider with the same name is already installed.
                    Security.addProvider(provider);
                    LogManager.getInstance().afficherMessageInfo("✅ Provider Apple ajouté manuellement", this.getClass());
                } catch (Exception e) {
                    // Failing to add the provider is only logged. The rest of the setup still runs
                    // and the flag is still set at the end.
                    LogManager.getInstance().afficherMessageErreur("❌ Impossible d'ajouter le provider Apple: " + e.getMessage(), this.getClass());
                }
            } else {
                // Logs the name and version of the provider already installed.
                LogManager.getInstance().afficherMessageInfo("✅ Provider Apple détecté: " + appleProvider.getName() + " v" + appleProvider.getVersion(), this.getClass());
            }

            // Configuration spécifique macOS pour AppleProvider
            System.setProperty("apple.awt.UIElement", "true");
            // These AWT/look-and-feel properties are JVM-wide and stay set until
            // resetMacOSConfiguration clears them.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            
            // Propriétés SSL spécifiques macOS
            System.setProperty("javax.net.ssl.keyStore", "NONE");
            // Sets the JSSE default key store to no file ("NONE") with type KeychainStore. Only
            // SSL contexts created after this point read these values.
            System.setProperty("javax.net.ssl.keyStoreType", "KeychainStore");
            
            // Reached only when the property writes above did not throw.
            LogManager.getInstance().afficherMessageInfo("✅ Propriétés système macOS configurées", this.getClass());

            // Test si KeychainStore est accessible
            try {
                // Asks specifically for the "Apple" provider. If it is not registered, this throws
                // and the inner catch below handles it.
                KeyStore testKeyStore = KeyStore.getInstance("KeychainStore", "Apple");
                // Null stream and null password let the provider fill the store from its own
                // source instead of from a stream.
                testKeyStore.load(null, null);
                // The number of aliases in the loaded keychain; the test below uses it to detect
                // an empty keychain.
                int size = testKeyStore.size();
                LogManager.getInstance().afficherMessageInfo("✅ KeychainStore accessible - " + size + " entrées détectées", this.getClass());
                
                // An empty keychain is logged as a hint, not treated as an error.
                if (size == 0) {
                    LogManager.getInstance().afficherMessageInfo("⚠️ Aucun certificat trouvé dans le trousseau. Vérifications suggérées:\n" +
                        "  1. Ouvrir 'Accès au trousseau' (Keychain Access)\n" +
                        "  2. Vérifier la présence de certificats dans 'Connexion' ou 'Système'\n" +
                        "  3. S'assurer que les certificats ont une clé privée associée", this.getClass());
                }
            } catch (Exception e) {
                // A failed access test is only logged. Setup still finishes and sets the flag, so
                // later calls do not retest.
                LogManager.getInstance().afficherMessageErreur("❌ Erreur lors du test d'accès au KeychainStore: " + e.getMessage() + 
                    "\nCauses possibles:\n" +
                    "  1. L'utilisateur a refusé l'accès au trousseau\n" +
                    "  2. Le provider Apple n'est pas correctement installé\n" +
                    "  3. Les permissions de sécurité macOS bloquent l'accès\n" +
                    "  4. Le JDK utilisé ne supporte pas le KeychainStore", this.getClass());
            }

            // Set only after all steps ran, even if adding the provider or the access test failed,
            // because those failures are caught above.
            macOSConfigured = true;
            LogManager.getInstance().afficherMessageInfo("✅ Configuration macOS KeychainStore terminée", this.getClass());

        } catch (Exception e) {
            // Reached only if something outside the inner try blocks throws. The flag stays false
            // in that case.
            LogManager.getInstance().afficherMessageErreur("❌ Erreur lors de la configuration macOS: " + e.getMessage(), this.getClass());
        }
    }

    /**
     * Réinitialiser la configuration
     */
    public static void resetMacOSConfiguration() {
        macOSConfigured = false;
        // Removes each property that configureMacOSEnvironment sets, including any value set
        // elsewhere before it ran.
        System.clearProperty("apple.awt.UIElement");
        System.clearProperty("apple.laf.useScreenMenuBar");
        System.clearProperty("javax.net.ssl.keyStore");
        System.clearProperty("javax.net.ssl.keyStoreType");
        LogManager.getInstance().afficherMessageInfo("Configuration macOS réinitialisée", MagasinHandlerMacOS.class);
    }

    /**
     * Obtenir des informations de diagnostic sur la configuration macOS
     */
    public static String getDiagnosticInfo() {
        // Builds a plain-text report without changing any state and without triggering
        // configuration.
        StringBuilder info = new StringBuilder();
        info.append("=== MagasinHandlerMacOS Diagnostic ===\n");
        info.append("OS: ").append(System.getProperty("os.name")).append("\n");
        info.append("OS Version: ").append(System.getProperty("os.version")).append("\n");
        info.append("Java Version: ").append(System.getProperty("java.version")).append("\n");
        info.append("Java Vendor: ").append(System.getProperty("java.vendor")).append("\n");
        info.append("macOS Détecté: ").append(isMacOS() ? "OUI" : "NON").append("\n");
        // Reports the shared flag, so after a reset this shows NON even if the provider is still
        // installed.
        info.append("macOS Configuré: ").append(macOSConfigured ? "OUI" : "NON").append("\n");
        
        // Information sur le provider Apple
        Provider appleProvider = Security.getProvider("Apple");
        // Reflects the current provider list, which may include a provider added manually during
        // configuration.
        if (appleProvider != null) {
            info.append("Provider Apple: ").append(appleProvider.getName())
                  .append(" v").append(appleProvider.getVersion()).append("\n");
        } else {
            info.append("Provider Apple: NON DISPONIBLE\n");
        }
        
        // Propriétés système importantes
        String uiElement = System.getProperty("apple.awt.UIElement", "NON CONFIGURÉ");
        // The "NON CONFIGURÉ" default separates unset properties from set ones in the report.
        String useScreenMenuBar = System.getProperty("apple.laf.useScreenMenuBar", "NON CONFIGURÉ");
        String keyStore = System.getProperty("javax.net.ssl.keyStore", "NON CONFIGURÉ");
        String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", "NON CONFIGURÉ");
        
        info.append("apple.awt.UIElement: ").append(uiElement).append("\n");
        info.append("apple.laf.useScreenMenuBar: ").append(useScreenMenuBar).append("\n");
        info.append("javax.net.ssl.keyStore: ").append(keyStore).append("\n");
        info.append("javax.net.ssl.keyStoreType: ").append(keyStoreType).append("\n");
        
        return info.toString();
    }

    /**
     * Test de connexion au KeychainStore pour diagnostic
     */
    public static boolean testKeychainConnection() {
        // Probes the keychain on its own, independent of configureMacOSEnvironment and its flag.
        try {
            LogManager.getInstance().afficherMessageInfo("🍎 Test de connexion au KeychainStore...", MagasinHandlerMacOS.class);
            KeyStore keystore = KeyStore.getInstance("KeychainStore", "Apple");
            keystore.load(null, null);
            
            // The size is taken before listing; it drives both the overflow message and the return
            // value.
            int size = keystore.size();
            LogManager.getInstance().afficherMessageInfo("✅ Test de connexion KeychainStore réussi - " + size + " entrées", MagasinHandlerMacOS.class);
            
            // Lister quelques alias pour confirmer l'accès
            java.util.Enumeration<String> aliases = keystore.aliases();
            int count = 0;
            // Logs at most five aliases.
            while (aliases.hasMoreElements() && count < 5) {
                String alias = aliases.nextElement();
                LogManager.getInstance().afficherMessageInfo("  Certificat trouvé: " + alias, MagasinHandlerMacOS.class);
                count++;
            }
            
            // For example, with 8 entries, five aliases are logged, followed by "... et 3 autres
            // certificats".
            if (size > 5) {
                LogManager.getInstance().afficherMessageInfo("  ... et " + (size - 5) + " autres certificats", MagasinHandlerMacOS.class);
            }
            
            // True only when the keychain holds at least one entry. An empty but reachable
            // keychain returns false.
            return size > 0;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur("❌ Test de connexion KeychainStore échoué: " + e.getMessage() + 
                "\nSolutions possibles:\n" +
                "  1. Vérifier que Java est autorisé à accéder au trousseau\n" +
                "  2. Ouvrir 'Préférences Système' → 'Sécurité et confidentialité'\n" +
                "  3. Autoriser l'application dans 'Confidentialité' → 'Automatisation'\n" +
                "  4. Essayer d'exécuter avec un JDK Oracle officiel\n" +
                "  5. Vérifier que des certificats existent dans 'Accès au trousseau'", MagasinHandlerMacOS.class);
            // Any failure, including a missing Apple provider or a refused keychain load, returns
            // false instead of throwing.
            return false;
        }
    }

    /**
     * Lister tous les certificats disponibles dans le KeychainStore avec détails
     */
    public static void listAvailableCertificates() {
        // Opens its own keychain instance each time, without checking the OS or the configuration
        // flag.
        try {
            KeyStore keystore = KeyStore.getInstance("KeychainStore", "Apple");
            keystore.load(null, null);
            
            LogManager.getInstance().afficherMessageInfo("=== Certificats disponibles dans le KeychainStore ===", MagasinHandlerMacOS.class);
            
            java.util.Enumeration<String> aliases = keystore.aliases();
            int count = 0;
            
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Counted before the type check, so entries that are not X.509 still take a number
                // and count in the total but print nothing. The printed numbering can therefore
                // skip values.
                count++;
                
                try {
                    // Failures reading a single entry are caught per alias, so one unreadable
                    // entry does not stop the listing.
                    java.security.cert.Certificate cert = keystore.getCertificate(alias);
                    if (cert instanceof java.security.cert.X509Certificate) {
                        java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) cert;
                        LogManager.getInstance().afficherMessageInfo(
                            String.format("%d. %s\n   Subject: %s\n   Issuer: %s\n   Valid: %s → %s",
                                count, alias, 
                                x509.getSubjectDN(), 
                                x509.getIssuerDN(),
                                x509.getNotBefore(),
                                x509.getNotAfter()), MagasinHandlerMacOS.class);
                    }
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("Erreur lors de la lecture du certificat " + alias + ": " + e.getMessage(), MagasinHandlerMacOS.class);
                }
            }
            
            // The count is of all aliases seen, not only the printed X.509 certificates.
            if (count == 0) {
                LogManager.getInstance().afficherMessageInfo("❌ Aucun certificat trouvé dans le KeychainStore", MagasinHandlerMacOS.class);
            } else {
                LogManager.getInstance().afficherMessageInfo("Total: " + count + " certificat(s)", MagasinHandlerMacOS.class);
            }
            
        } catch (Exception e) {
            // A failure to get or load the keystore is only logged; the method returns nothing
            // either way.
            LogManager.getInstance().afficherMessageErreur("Erreur lors de la liste des certificats: " + e.getMessage(), MagasinHandlerMacOS.class);
        }
    }
}
