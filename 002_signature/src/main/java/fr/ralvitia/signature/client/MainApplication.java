/*
 * Starts the signing client from a single URL-style argument and runs one job chosen by its first
 * field. main sets the logger name, icons and a fallback handler for uncaught errors. It then
 * configures the Windows KSP provider and swaps the MagasinHandler singleton by reflection for a
 * Windows or macOS handler, and runs proxy detection. Next it decodes the last argument into
 * '#'-separated parameters and builds the frame. The constructor dispatches on the first parameter
 * to crypto-server signing, certificate generation, or MpeOutilCrypto, all before main sizes the
 * frame and leaves it hidden.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.KSP.MagasinHandlerKSP;
import fr.ralvitia.signature.client.MacOS.MagasinHandlerMacOS;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends JFrame implements WindowListener, ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Filled once at class load from versionDuPlugin, so the value is fixed at "5.0.5" for the
     * whole run.
     */
    public static final String version = MainApplication.versionDuPlugin();

    /**
     * Passed to LoggerFactory at startup and reused as the title of the out-of-memory dialog.
     */
    public static final String NOM_LOGGER = "IntelSign";

    private static String versionDuPlugin() {
        return "5.0.5";
    }

    /**
     * Methode principal de l'application.
     *
     * @param args Arguments de ligne de commande
     */
    public static void main(String[] args) {
        // Called before any logging below, so every later LogManager call in main runs after the
        // name is set.
        LoggerFactory.setNomLogger(NOM_LOGGER);

        // Icone de la fenetre porteuse.
        FenetrePorteuse.installerIcones();

        // Toute erreur non rattrapee passe par ce filet.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable erreur) {
                signalerErreurFatale(thread, erreur);
            }
        });

        LogManager.getInstance().afficherMessageInfo(">>> DÃ©but de l'exÃ©cution de main() avec les arguments : " + Arrays.toString(args), MainApplication.class);
        LogManager.getInstance().afficherMessageInfo("Initialisation du systÃ¨me de log : signature", MainApplication.class);

        LogManager.getInstance().afficherMessageInfo("-------------  DÃ©but de Main   -------------------", MainApplication.class);

        // ✨ CONFIGURATION KSP - Détection de l'OS et configuration ✨
        String osName = System.getProperty("os.name", "").toLowerCase();
        boolean isWindows = osName.contains("win");
        boolean isMacOS = osName.contains("mac") || osName.contains("darwin");

        LogManager.getInstance().afficherMessageInfo("OS détecté : " + osName, MainApplication.class);

        if (isWindows) {
            // Any exception in the KSP setup is only logged; startup goes on.
            try {
                LogManager.getInstance().afficherMessageInfo(">>> Configuration du provider cryptographique KSP", MainApplication.class);
                MagasinHandlerKSP.setAutoSelectKSP(true);
                MagasinHandlerKSP.setForceKSP(false);

                // Afficher les informations de diagnostic KSP
                String diagnostic = MagasinHandlerKSP.getDiagnosticInfo();
                LogManager.getInstance().afficherMessageInfo("Diagnostic KSP:\n" + diagnostic, MainApplication.class);

                // Tester la connexion KSP
                boolean kspAvailable = MagasinHandlerKSP.testKSPConnection();
                if (kspAvailable) {
                    LogManager.getInstance().afficherMessageInfo("✓ KSP activé - Performances améliorées de 40-50%", MainApplication.class);
                } else {
                    LogManager.getInstance().afficherMessageInfo("⚠ KSP non disponible - Utilisation de CSP (fallback)", MainApplication.class);
                }
            } catch (Exception e) {
                LogManager.getInstance().afficherMessageErreur(
                    "Erreur lors de la configuration KSP (l'application continuera avec CSP): " + e.getMessage(),
                    e,
                    MainApplication.class
                );
            }
        } else if (isMacOS) {
            LogManager.getInstance().afficherMessageInfo("macOS détecté - (KSP non supporté)", MainApplication.class);
        } else {
            LogManager.getInstance().afficherMessageInfo("OS: non Windows/ non macOS ", MainApplication.class);

        }

        // ✨ CONFIGURATION MAGASIN SINGLETON - Remplacement du MagasinHandler par défaut ✨
        try {
            // Writes the private static field magasinHandler by reflection. It is set before the
            // constructor starts any signing work, and only on Windows or macOS.
            Class<?> magasinHandlerClass = Class.forName("fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler");
            Field singletonField = magasinHandlerClass.getDeclaredField("magasinHandler");
            singletonField.setAccessible(true);

            if (isWindows) {
                singletonField.set(null, MagasinHandlerKSP.getInstance());
                LogManager.getInstance().afficherMessageInfo("MagasinHandler remplacé par MagasinHandlerKSP", MainApplication.class);
            } else if (isMacOS) {
                singletonField.set(null, MagasinHandlerMacOS.getInstance());
                LogManager.getInstance().afficherMessageInfo("MagasinHandler remplacé par MagasinHandlerMacOS", MainApplication.class);
            }
        } catch (Exception e) {
            // On failure the field keeps its earlier value and startup continues.
            LogManager.getInstance().afficherMessageErreur(
                "Erreur critique lors du remplacement du singleton MagasinHandler: " + e.getMessage(),
                e,
                MainApplication.class
            );
        }





        // ✨ DÉTECTION DU PROXY ✨
        ProxyDetector.getProxy();

        // With no argument nothing more runs and no frame is built.
        if (args.length == 0) {
            LogManager.getInstance().afficherMessageErreur("Aucun argument fourni", MainApplication.class);
            return;
        }
        String decoded = "";
        try {
            decoded = URLDecoder.decode(args[args.length - 1], StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // replace removes every occurrence of the prefix, not only a leading one.
        decoded = decoded.replace("ralvitiaSign:", "");
        // String.split drops trailing empty fields, so "a#b##" gives [a, b]. "#" alone gives an
        // empty array, which the constructor reports as missing parameters.
        String[] params = decoded.split("#");
        LogManager.getInstance().afficherMessageInfo("Paramètres extraits de la ligne de commande : " + Arrays.toString(params), MainApplication.class);
        LogManager.getInstance().afficherMessageInfo("Nombre de paramètres : " + params.length, MainApplication.class);

        MainApplication myApp = new MainApplication("RalvitiaSign", params);

        myApp.setSize(800, 600);
        // The selected job has already run inside the constructor, so the frame stays hidden.
        myApp.setVisible(false);
        LogManager.getInstance().afficherMessageInfo("-------------  Fin de Main   -------------------", MainApplication.class);

    }

    public MainApplication(String title, String[] params) {
        super(title);
        LogManager.getInstance().afficherMessageInfo("-------------  debut Main   -------------------", this.getClass());
        if (params.length == 0) {
            LogManager.getInstance().afficherMessageErreur("Aucun paramètre fourni", this.getClass());
            return;
        }
        // contains is case-sensitive substring matching; "localSrvCryptoSignature" passes through
        // "SrvCrypto".
        if (params[0].contains("srvCrypto") || params[0].contains("SrvCrypto")) {
            mainServCrypto(params);
        } else if (params[0].contains("generationBiCles")) {
            try {
                // params[1] holds Base64-encoded JSON. If it is missing, the error lands in the
                // generic catch below, which shows it.
                var data = new String(Base64.decode(params[1].getBytes()), StandardCharsets.UTF_8);
                // The decoded text must be a JSON object; otherwise JSONException is caught below
                // and shown in a dialog.
                var json = new JSONObject(data);
                MpeX509CertificateGenerator generateur = new MpeX509CertificateGenerator(json);

                // Generation du certificat :
                generateur.createCertificate();

                // Sauvegarde du certificat généré :
                generateur.saveCertificate();

                // Envoi de informations de génération du certificat au serveur :
                generateur.sendCertificate();

            } catch (X509GeneratorException e) {
                // Generator errors are only logged, with no dialog.
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
            } catch (JSONException e) {
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, this.getClass());
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
                JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(), MpeX509CertificateGenerator.ERREUR_GENERATION_CERTIFICAT, JOptionPane.ERROR_MESSAGE);
            } catch (X509InstallationException e) {
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, this.getClass());
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
            } catch (Exception e) {
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, this.getClass());
                JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(), MpeX509CertificateGenerator.ERREUR_GENERATION_CERTIFICAT, JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // Any other first parameter passes the full parameter array to MpeOutilCrypto.
            new MpeOutilCrypto(params);
        }

        // This adapter, not the class's own empty windowClosing, is the listener registered, so
        // closing the frame exits the JVM with status 0.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                System.exit(0);
            }
        });

    }

    /**
     * Lance la signature via le serveur crypto, local ou distant.
     *
     * @param params parametres
     */
    public void mainServCrypto(String[] params) {
        // params[1] and params[2] are read outside the try blocks. With fewer than three
        // parameters, ArrayIndexOutOfBoundsException leaves the constructor and reaches the
        // uncaught-error handler.
        LogManager.getInstance().afficherMessageInfo(">>> Entrée dans la méthode mainServCrypto", MainApplication.class);

        // Local mode always signs in "modeBase" and traces to standard output.
        // "localSrvCryptoSignature" does not contain the lower-case "srvCryptoSignature", so the
        // second branch does not also run for it.
        if (params[0].contains("localSrvCryptoSignature")) {
            String jeton = params[1];
            String url = params[2];
            String modeSignature = "modeBase";
            System.out.println("-------------   jeton                             :    ------------------->>  " + jeton);
            System.out.println("-------------   url                               :    ------------------->>  " + url);
            try {
                System.out.println("-----   Local Serveur Crypto Signature => invoke methode :  SignatureServeurCrypto.processSign()   -------> ");
                SignatureServeurCrypto signatureCrypto = new SignatureServeurCrypto(url, jeton, modeSignature);
                signatureCrypto.processSign();
            } catch (Exception e) {
                System.out.println("-------------   Erreur 3 recuperation Jeton   ------------------> " + jeton);
                e.printStackTrace();
            }

        }
        // A fourth parameter, when present, sets the signing mode; "a#tok#url" gives "modeBase",
        // "a#tok#url#m2" gives "m2".
        if (params[0].contains("srvCryptoSignature")) {
            LogManager.getInstance().afficherMessageInfo("Condition détectée : srvCryptoSignature", MainApplication.class);

            String jeton = params[1];
            String url = params[2];
            String modeSignature = "";
            if (params.length > 3) {
                modeSignature = params[3];
            } else {
                modeSignature = "modeBase";
            }

            LogManager.getInstance().afficherMessageInfo("Jeton reçu : " + jeton, MainApplication.class);
            LogManager.getInstance().afficherMessageInfo("URL reçue : " + url, MainApplication.class);
            try {
                LogManager.getInstance().afficherMessageInfo("Appel de SignatureServeurCrypto.processSign()", MainApplication.class);
                SignatureServeurCrypto signatureCrypto = new SignatureServeurCrypto(url, jeton, modeSignature);
                signatureCrypto.processSign();
            } catch (Exception e) {
                // Failures in constructing or running SignatureServeurCrypto are logged with the
                // token and end this method.
                LogManager.getInstance().afficherMessageErreur("Erreur lors du traitement du jeton : " + jeton + " | " + e.getMessage(), e, MainApplication.class);
            }
        }
    }

    /**
     * Journalise l'erreur non rattrapee et, si la memoire est insuffisante, previent
     * l'utilisateur puis arrete l'application.
     *
     * Un echec de l'affichage du dialogue n'empeche pas l'arret.
     */
    private static void signalerErreurFatale(Thread thread, Throwable erreur) {
        // The limit is shown in whole megabytes by integer division; a maxMemory of 268435456
        // bytes gives 256 Mo.
        boolean memoireInsuffisante = erreur instanceof OutOfMemoryError;
        String detail = memoireInsuffisante
            ? " (mémoire maximale : " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " Mo)"
            : "";

        LogManager.getInstance().afficherMessageErreur(
            "Erreur non rattrapée dans le thread " + thread.getName() + detail + " : " + erreur,
            erreur,
            MainApplication.class
        );

        // Any other error is only logged; its thread ends and the application keeps running.
        if (!memoireInsuffisante) {
            return;
        }

        // Throwable is caught so that a failing dialog, for instance without a display, still
        // reaches System.exit.
        try {
            JOptionPane.showMessageDialog(
                FenetrePorteuse.parent(),
                "La signature n'a pas pu aboutir : la mémoire disponible est insuffisante pour traiter ces fichiers.",
                NOM_LOGGER,
                JOptionPane.ERROR_MESSAGE
            );
        } catch (Throwable affichage) {
            // Echec de l'affichage ignore : l'arret suit.
        }

        // Status 1 marks the out-of-memory stop, unlike the 0 used when the window is closed.
        System.exit(1);
    }

    /**
     * These listener methods do nothing; window closing is handled by the adapter added in the
     * constructor.
     */
    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
