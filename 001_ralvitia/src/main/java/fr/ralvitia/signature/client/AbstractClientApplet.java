package fr.ralvitia.signature.client;

import fr.ralvitia.signature.applet.AbstractApplet;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe de base des composants exécutés dans un contexte client : les résultats sont renvoyés au serveur NodeJs
 * via socket.io.
 */
public abstract class AbstractClientApplet extends AbstractApplet {

    private static final long serialVersionUID = 1L;
    protected static final String PARAM_LOCALE = "locale";
    protected static final String PARAM_ECRASER_JAVA_POLICY = "ecraserJavaPolicy";

    protected static final String PARAM_METHODE_JAVASCRIPT_DEBUT_ATTENTE = "methodeJavascriptDebutAttente";
    protected static final String PARAM_METHODE_JAVASCRIPT_FIN_ATTENTE = "methodeJavascriptFinAttente";
    private static final String PARAM_METHODE_JAVASCRIPT_RENVOI_RESULTAT = "methodeJavascriptRenvoiResultat";
    private static final String PARAM_METHODE_JAVASCRIPT_RECUPERER_LOG = "methodeJavascriptRecuperationLog";
    protected JSONObject params;
    protected boolean termine;
    protected Thread listenerTermine;


    /**
     * The JSON is kept as is. getParameterAvecMessage reads every setting from its
     * "initialisation" object.
     */
    public AbstractClientApplet(final JSONObject json) {
        params = json;
    }

    /**
     * A missing key, or a missing "initialisation" object, returns "" instead of throwing. Callers
     * therefore test for "", as the sticky-cookie code does, not for null.
     */
    @Override
    public String getParameterAvecMessage(final String name) {
        try {
            return this.params.getJSONObject("initialisation").getString(name);
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo(
                    new StringBuilder(" Erreur de recuperation du parametre : [").append(name).append("] => ")
                            .append(e.getMessage()).toString(), getClass());
            return "";
        }

    }

    @Override
    protected void appellerMethodeJavascript(final String methodeJavascript,
                                             final String... parametres) {
        // Aucun appel javascript direct : les résultats passent par appellerSrv.
    }

    @Override
    protected void appellerMethodeJavascript(final String methodeJavascript, final boolean verbeux,
                                             final String... parametres) {
        // Aucun appel javascript direct : les résultats passent par appellerSrv.
    }

    /**
     * Sends the whole log file, read as UTF-8, to the server under "logErreur", with "saveLogs" as
     * the result method. If there is no file, only a warning is logged.
     */
    @Override
    protected void lireLogs(final Class clazz) {
        try {
            final File fichierLog = LoggerFactory.getFichier();
            if (fichierLog != null && fichierLog.exists()) {
                final String contenuLog = FileUtils.readFileToString(fichierLog, "UTF-8");
                BufferedWriter bw = null;
                FileWriter fw = null;

                try {
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("logErreur", contenuLog);
                    jsonObject.put(PARAM_METHODE_JAVASCRIPT_RENVOI_RESULTAT, "saveLogs");
                    // Non-verbose, so the log content is not echoed through LogManager a second
                    // time.
                    appellerSrv(false, jsonObject);
                } catch (JSONException e) {
                    LogManager.getInstance().afficherMessageErreur(
                            new StringBuilder("Erreur de creation du JSon de renvoi du log d'execution : ").append(
                                    e.getMessage()).toString(), e, clazz);
                    e.printStackTrace();
                } finally {
                    try {
                        if (bw != null)
                            bw.close();

                        if (fw != null)
                            fw.close();
                    } catch (final IOException ex) {
                        LogManager.getInstance().afficherMessageWarning(ex.getMessage(), clazz);
                    }
                }
            } else {
                LogManager.getInstance().afficherMessageWarning(
                        "Aucun fichier de log n'a été trouvé pour envoyer l'erreur", clazz);
            }
        } catch (final IOException e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
        }
    }

    /**
     * verbeux only adds trace lines, including the full JSON. It has no effect on what is sent.
     */
    protected void appellerSrv(final boolean verbeux, final JSONObject parametres) {
        if (verbeux) {
            LogManager.getInstance().afficherMessageInfo("--------", getClass());
            LogManager.getInstance().afficherMessageInfo("Appel du serveur NodeJs ", getClass());
            LogManager.getInstance().afficherMessageInfo(
                    new StringBuilder("Le paramètre de la méthode : ").append(parametres.toString()).toString(),
                    getClass());
            LogManager.getInstance().afficherMessageInfo("--------", getClass());
        }
        // Every Throwable from the call is dropped here, so the caller sees no error. When the
        // send succeeds the call never returns, because the JVM exits.
        try {
            appelerServeurNodeJs(parametres);
        } catch (final Throwable e) {
        }
    }

    /**
     * Opens a socket.io connection, adds "token" and "hashToken" to the caller's JSON, emits it as
     * "refresh_nav", then ends the process. It returns only when an exception is caught before the
     * exit.
     */
    public void appelerServeurNodeJs(final JSONObject jsonObject) throws ParametrageException {
        try {
            SSLContext mySSLContext = SSLContext.getInstance("SSL");
            // With null key and trust managers, the JDK falls back to its default ones.
            mySSLContext.init(null, null, new java.security.SecureRandom());

            IO.setDefaultSSLContext(mySSLContext);

            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;

            // chemin socket.io construit à partir du paramètre uriSignalisation
            final String uriSignalisation = getParameterAvecMessage("uriSignalisation");
            final String stickyName = getParameterAvecMessage("stickyName");
            final String stickyVal = getParameterAvecMessage("stickyVal");
            // No separator is added. A uriSignalisation of "sig/" gives "/sig/socket.io", and an
            // empty value gives "/socket.io".
            opts.path = new StringBuilder("/").append(uriSignalisation).append("socket.io").toString();
            final String hostname = getParameterAvecMessage("hostname");
            final Socket socket = IO.socket(hostname, opts);
            // This is the caller's own object, so the two token fields added below stay in it.
            final JSONObject jsonParameter = jsonObject;
            jsonParameter.put("token", getParameterAvecMessage("token"));
            jsonParameter.put("hashToken", getParameterAvecMessage("hashToken"));

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                public void call(final Object... args) {

                }

            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                public void call(final Object... args) {

                }

            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

                // Runs on a socket.io thread. The dialog is modal and has no parent window.
                public void call(final Object... args) {
                    LogManager.getInstance().afficherMessageInfo(
                            "La connexion avec le serveur NodeJs ne peut pas être etablie (TIMEOUT) ", getClass());
                    JOptionPane.showMessageDialog(null,
                            " La connexion avec le serveur ne peut pas être etablie (TIMEOUT) ",
                            I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }
            });
            // Fires for each transport the manager creates, so the sticky cookie goes on every
            // transport's requests.
            socket.io().on("transport", new Emitter.Listener() {

                public void call(final Object... args) {

                    final Transport transport = (Transport) args[0];

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {

                        public void call(final Object... args) {
                            @SuppressWarnings("unchecked")
                            final Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // ajout du cookie de sticky sessions

                            if (!"".equals(stickyName)) {
                                LogManager.getInstance().afficherMessageInfo(
                                        new StringBuilder("transport stickyVal : ").append(stickyVal).append(
                                                "stickyName ").append(stickyName).toString(), getClass());

                                // Only runs when stickyName is not "". Any Cookie header already
                                // present is replaced by this single entry, for example
                                // "name=val;".
                                headers.put("Cookie", Arrays.asList(stickyName + "=" + stickyVal + ";"));
                            }

                        }
                    });
                }
            });
            socket.connect();

            // Polls every 3000 ms, at most 20 times, so the wait is up to 60 s. The loop ends
            // early once connected.
            Integer i = 0;
            while (!socket.connected() && i < 20) {
                Thread.sleep(3000);
                i++;
                LogManager.getInstance().afficherMessageInfo(
                        new StringBuilder("Tentative de connexion : ").append(i).toString(), getClass());
            }
            LogManager.getInstance().afficherMessageInfo("appelerServeurNodeJs connexion etablie : ", getClass());
            // Sent once, as the JSON text rather than as a JSONObject.
            socket.emit("refresh_nav", jsonParameter.toString());
            LogManager.getInstance().afficherMessageInfo(
                    "---------------------  Fin Traitement  ---------------------", getClass());


            // The 3 s pause gives the asynchronous emit time to be sent before the exit below.
            Thread.sleep(3000);
            // Terminates the JVM. Nothing after appellerSrv runs in any caller, and neither do
            // their finally blocks.
            System.exit(0);

        } catch (final URISyntaxException e) {
            LogManager.getInstance().afficherMessageErreur(
                    new StringBuilder("appelerServeurNodeJs (URISyntaxException) : ").append(e.getMessage())
                            .toString(), getClass());

        } catch (final JSONException e) {
            LogManager.getInstance().afficherMessageErreur(
                    new StringBuilder("appelerServeurNodeJs (JSONException) : ").append(e.getMessage()).toString(),
                    getClass());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            LogManager.getInstance().afficherMessageErreur(
                    new StringBuilder("appelerServeurNodeJs (KeyManagementException) : ").append(e.getMessage()).toString(),
                    getClass());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            LogManager.getInstance().afficherMessageErreur(
                    new StringBuilder("appelerServeurNodeJs (NoSuchAlgorithmException) : ").append(e.getMessage()).toString(),
                    getClass());
        } catch (final Exception e) {
            LogManager.getInstance().afficherMessageErreur(
                    new StringBuilder("appelerServeurNodeJs (Exception) : ").append(e.getMessage()).toString(),
                    getClass());
        }
    }
}
