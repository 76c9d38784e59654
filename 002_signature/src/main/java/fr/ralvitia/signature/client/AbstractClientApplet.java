package fr.ralvitia.signature.client;

import fr.ralvitia.signature.applet.AbstractApplet;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.logging.LogManager;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;
import io.socket.engineio.client.transports.Polling;
import io.socket.thread.EventThread;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe abstraite Applet (ajout de fonctionnalités dans les applets)
 */
public abstract class AbstractClientApplet extends AbstractApplet {

    /**
     * pour la serialisation
     */
    private static final long serialVersionUID = 1L;


    // _____________________________________________________
    // PARAMETRES JNLP
    protected static final String PARAM_LOCALE = "locale";
    protected static final String PARAM_ECRASER_JAVA_POLICY = "ecraserJavaPolicy";

    // _____________________________________________________
    // PARAMETRES PASSES EN JSON
    /**
     * Clé json pour stocker le nom de la méthode javascript appelée au début de
     * l'attente d'un traitement par le plugin
     */
    protected static final String PARAM_METHODE_JAVASCRIPT_DEBUT_ATTENTE = "methodeJavascriptDebutAttente";
    /**
     * Clé json pour stocker le nom de la méthode javascript appelée à la fin de
     * l'attente d'un traitement par le plugin
     */
    protected static final String PARAM_METHODE_JAVASCRIPT_FIN_ATTENTE = "methodeJavascriptFinAttente";
    /**
     * Clé json pour stocker le nom de la méthode javascript appelée pour envoyer
     * le resultat du traitement
     */
    private static final String PARAM_METHODE_JAVASCRIPT_RENVOI_RESULTAT = "methodeJavascriptRenvoiResultat";
    /**
     * Clé json pour stocker le nom de la méthode javascript appelée pour récupérer
     * les logs d'erreur
     */
    private static final String PARAM_METHODE_JAVASCRIPT_RECUPERER_LOG = "methodeJavascriptRecuperationLog";

    private static final long DELAI_MAX_ENVOI_NODEJS_MS = 600_000L;
    private static final long PAUSE_ENVOI_NON_VERIFIABLE_MS = 3_000L;
    private static final long INTERVALLE_VERIFICATION_CONNEXION_MS = 100L;
    /**
     * 60 000 ms bounds the connection wait, polled every 100 ms; the 600 000 ms above bounds the
     * wait for the send.
     */
    private static final long DELAI_MAX_CONNEXION_NODEJS_MS = 60_000L;

    /**
     * Null means one treatment per process, and appelerServeurNodeJs then exits the JVM itself.
     * Non-null means each instance counts down once and attendreFinDesTraitementsPuisQuitter ends
     * the process. Nothing here sets it back to null.
     */
    private static volatile CountDownLatch traitementsEnCours;

    protected JSONObject params;
    /**
     * This is per instance, so each instance counts at most once toward the shared latch.
     */
    private final AtomicBoolean finTraitementSignalee = new AtomicBoolean(false);

    protected boolean termine;

    protected Thread listenerTermine;

    /**
     * Constructeur
     *
     * @param json
     */
    public AbstractClientApplet(JSONObject json) {
        this.params = json;
    }

    /**
     * Retourne la valeur du paramètre dans le json passé en paramètre : <br>
     * ATTENTION, les valeurs sont vides si les paramètres n'ont pas été fournis,
     * cela permet d'utiliser les valeurs par défaut
     *
     * @param name
     * @return
     */
    public String getParameterAvecMessage(String name) {
        String valeur;
        try {
            // A missing "initialisation" object and a missing key both throw JSONException and
            // give "". A null params is not caught here.
            valeur = this.params.getJSONObject("initialisation").getString(name);
        } catch (JSONException e) {
            // le paramètre n'a pas été fournie
            LogManager.getInstance().afficherMessageWarning("Paramètre non fourni : [" + name + "] => " + e.getMessage(), this.getClass());
            valeur =  "";
        }
        return valeur;
    }

    /**
     * Appelle une méthode javascript avec paramètres courants
     *
     * @param methodeJavascript le nom de la méthode
     * @param parametres les paramètres supplémentaires optionnels
     */
    protected void appellerMethodeJavascript(String methodeJavascript, String... parametres) {
    }

    /**
     * Appelle une méthode javascript avec paramètres supplémentaires
     *
     * @param methodeJavascript le nom de la méthode
     * @param afficherLoadingComment indique si les logs sont verbeux pour comprendre
     *                               les valeurs initialisées
     * @param parametres le tableau de paramètres supplémentaires (optionnels)
     */
    protected void appellerMethodeJavascript(String methodeJavascript, boolean afficherLoadingComment,
                                             String... parametres) {
    }

    /**
     * Envoie au serveur NodeJs une demande "saveLogs" avec un log d'erreur vide
     * @param clazz
     */
    protected void lireLogs(Class clazz) {
        LogManager.getInstance().afficherMessageInfo("Erreur conservee dans le log local du plugin, rien n'est envoye au serveur", clazz);
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("logErreur", "");
            jsonObject.put(PARAM_METHODE_JAVASCRIPT_RENVOI_RESULTAT, "saveLogs");
            // appellerSrv hides failures. In single-treatment mode, a successful send ends the
            // process inside this call.
            appellerSrv(false, jsonObject);

        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageErreur(
                    "Erreur de creation du JSon de fin de traitement : " + e.getMessage(), e, clazz);
        }
    }

    /**
     * Appelle le serveur NodeJs avec les paramètres donnés, toute erreur étant
     * ignorée.
     *
     * @param afficherLoadingComment indique si les logs sont verbeux pour comprendre
     *                               les valeurs initialisées
     * @param jsonObject             les paramètres envoyés
     */
    protected void appellerSrv(boolean afficherLoadingComment, JSONObject jsonObject) {
        if (afficherLoadingComment) {
            LogManager.getInstance().afficherMessageInfo("--------", this.getClass());
            LogManager.getInstance().afficherMessageInfo("Appel du serveur NodeJs ", this.getClass());
            LogManager.getInstance().afficherMessageInfo("Le paramètre de la méthode : " + jsonObject.toString(), this.getClass());
            LogManager.getInstance().afficherMessageInfo("--------", this.getClass());
        }
        try {
            // Throwable is caught, so callers of appellerSrv never see any failure, Errors
            // included.
            appelerServeurNodeJs(jsonObject);

        } catch (Throwable e) {
		}
    }

    /**
     * Connexion à Node.js pour la signalisation websocket ou longpolling
     * @param jsonObject
     * @throws ParametrageException
     */
    public void appelerServeurNodeJs(JSONObject jsonObject) throws ParametrageException {
        final String uriServerSignalisation;
        try {
            // Contexte SSL utilisant les gestionnaires de confiance par défaut de la plateforme
            SSLContext mySSLContext = SSLContext.getInstance("SSL");
            mySSLContext.init(null, null, new SecureRandom());

            IO.setDefaultSSLContext(mySSLContext);
            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;
            // Long polling seul : le transport websocket refuse ce contexte SSL sur Java 9+, et un
            // message émis pendant le passage au websocket pouvait se perdre avant la déconnexion.
            opts.transports = new String[] {Polling.NAME};

            uriServerSignalisation = getParameterAvecMessage("uriSignalisation");
            final String stickyName = getParameterAvecMessage("stickyName");
            final String stickyVal = getParameterAvecMessage("stickyVal");
            // uriSignalisation is concatenated without a separator, so it must be empty or end
            // with "/". For example, "signal/" gives "/signal/socket.io" and "" gives
            // "/socket.io".
            opts.path = "/" + uriServerSignalisation + "socket.io";
            // url de connexion vers nodejs
            String hostname = getParameterAvecMessage("hostname");

            final Socket socket = IO.socket(hostname, opts);

            // token and hashToken are added to the JSON passed in.
            jsonObject.put("token", getParameterAvecMessage("token"));
            jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));

            final SuiviSignalisation suivi = SuiviSignalisation.suivre(socket, hostname, opts.path, this.getClass());

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }

            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogManager.getInstance()
                            .afficherMessageInfo(
                                    "La connexion avec le serveur NodeJs ne peut pas être etablie (TIMEOUT) ", this.getClass());
                }
            });

            // The Manager emits "transport" for every transport it creates, so the sticky cookie
            // is set again after a reconnection or a transport upgrade.
            socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport)args[0];
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // modified headers
                            if (!"".equals(stickyName)) {
                                LogManager.getInstance().afficherMessageInfo(
                                        "transport stickyVal : " + stickyVal + "stickyName " + stickyName,
                                        this.getClass());
                                // put replaces any Cookie header already present. With stickyName
                                // "SRV" and stickyVal "a1", the header is "SRV=a1;". A missing
                                // stickyName reads as "" and leaves the headers untouched.
                                headers.put("Cookie", Arrays.asList("" + stickyName + "=" + stickyVal + ";"));
                            }
                        }
                    });

                }
            });

            socket.connect();
            long debutConnexion = System.currentTimeMillis();
            // This blocks the calling thread for at most 60 s, checking every 100 ms, which is
            // about 600 checks.
            while (!socket.connected()
                    && (System.currentTimeMillis() - debutConnexion) < DELAI_MAX_CONNEXION_NODEJS_MS) {
                Thread.sleep(INTERVALLE_VERIFICATION_CONNEXION_MS);
            }
            long dureeConnexion = System.currentTimeMillis() - debutConnexion;
            if (socket.connected()) {
                LogManager.getInstance().afficherMessageInfo(
                        "appelerServeurNodeJs connexion etablie en " + dureeConnexion + " ms", this.getClass());
            } else {
                LogManager.getInstance().afficherMessageErreur(
                        "appelerServeurNodeJs connexion non etablie apres " + dureeConnexion + " ms", this.getClass());
                // The dialog is modal. The send below is still attempted afterwards and returns at
                // once, because the socket is not connected.
                final ErreurEchange erreur = suivi.erreurOuDelai();
                JOptionPane.showMessageDialog(FenetrePorteuse.parent(),
                        MessageErreurEchange.pour(erreur, null),
                        I18nUtil.get("INFORMATION_MESSAGE_ERREUR"),
                        JOptionPane.ERROR_MESSAGE);
            }
            // Waiting for the real send before disconnect() keeps the disconnection from cutting
            // the message off.
            envoyerEtAttendreEnvoi(socket, suivi, "refresh_nav", jsonObject.toString());
            socket.disconnect();
            LogManager.getInstance().afficherMessageInfo("---------------------  Fin Traitement  ---------------------", this.getClass());
            // hors comptabilisation de plusieurs traitements : arret immediat du processus
            if (traitementsEnCours == null) {
                // Reached only when nothing above threw; after a caught exception the process
                // keeps running. The exit status is 0 even when the connection or the send failed.
                System.exit(0);
            }

        } catch (URISyntaxException e) {
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (URISyntaxException) : " + e.getMessage(),this.getClass());
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (JSONException) : " + e.getMessage(),this.getClass());
        } catch (KeyManagementException e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(),e,this.getClass());
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (KeyManagementException) : " + e.getMessage(),this.getClass());
        } catch (NoSuchAlgorithmException e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(),e,this.getClass());
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (NoSuchAlgorithmException) : " + e.getMessage(),this.getClass());
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (Exception) : " + e.getMessage(),this.getClass());
        } finally {
            // This is in finally so that a failed treatment is still counted and the waiting
            // thread does not sit out its whole delay for it.
            if (traitementsEnCours != null) {
                finEnvoiNodeJs();
            }
        }
    }

    /**
     * Signale la fin du traitement courant lorsque plusieurs traitements sont
     * comptabilisés.
     */
    protected void finEnvoiNodeJs() {
        signalerFinTraitement();
    }

    /**
     * Décompte une seule fois le traitement courant dans le compteur des
     * traitements en cours.
     */
    protected void signalerFinTraitement() {
        // The volatile field is read once so that the null check and countDown use the same latch,
        // even if preparerPlusieursTraitements replaces it meanwhile.
        CountDownLatch traitements = traitementsEnCours;
        // The flag is never reset, so an instance counts down at most once in its life, however
        // often this or finEnvoiNodeJs is called. A second send by the same instance is not
        // counted.
        if (traitements != null && finTraitementSignalee.compareAndSet(false, true)) {
            LogManager.getInstance().afficherMessageInfo("Traitement termine", this.getClass());
            traitements.countDown();
        }
    }

    /**
     * Indique si plusieurs traitements sont comptabilisés dans une seule exécution.
     * @return {@code true} si le traitement est comptabilisé par traitement individuel
     */
    protected static boolean isPlusieursTraitements() {
        return traitementsEnCours != null;
    }

    /**
     * Prépare la comptabilisation de N traitements individuels dans une seule exécution.
     * @param nombre nombre de traitements à attendre
     */
    public static void preparerPlusieursTraitements(int nombre) {
        // This must run before the treatments start, because instances that already read the
        // previous latch keep counting on it. CountDownLatch refuses a negative count, and 0 lets
        // the wait end at once.
        traitementsEnCours = new CountDownLatch(nombre);
    }

    /**
     * Attend la fin de tous les traitements préparés (bornée par le délai donné) puis
     * termine le processus.
     * @param delaiMaxMs délai maximal d'attente en millisecondes
     */
    public static void attendreFinDesTraitementsPuisQuitter(final long delaiMaxMs) {
        // The latch is captured now, so preparerPlusieursTraitements must have run first.
        // Otherwise the waiting thread fails on null and never exits the process.
        final CountDownLatch traitements = traitementsEnCours;
        // The method returns immediately. The process ends from this thread, with status 0 whether
        // or not all treatments finished.
        Thread attente = new Thread("attente-fin-traitements") {
            @Override
            public void run() {
                long debut = System.currentTimeMillis();
                boolean tousTermines = false;
                try {
                    tousTermines = traitements.await(delaiMaxMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interruption is treated like a timeout: the unfinished treatments are
                    // logged and the process still exits.
                    Thread.currentThread().interrupt();
                }
                long duree = System.currentTimeMillis() - debut;
                if (tousTermines) {
                    LogManager.getInstance().afficherMessageInfo(
                            "Tous les traitements sont termines en " + duree + " ms, arret du processus",
                            AbstractClientApplet.class);
                } else {
                    LogManager.getInstance().afficherMessageErreur(
                            traitements.getCount() + " traitement(s) non termine(s) apres " + duree
                                    + " ms, arret du processus",
                            AbstractClientApplet.class);
                }
                System.exit(0);
            }
        };
        attente.start();
    }

    /**
     * Émet le message puis attend que l'envoi soit réellement effectué par la
     * connexion interne du client Socket.IO (événement {@code drain}), dans la
     * limite d'un délai maximal. Un échec ou un dépassement du délai est tracé.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void envoyerEtAttendreEnvoi(final Socket socket, final SuiviSignalisation suivi, final String evenement, final String message) throws InterruptedException {
        LogManager.getInstance().afficherMessageInfo(
                evenement + " : envoi de " + message.length() + " caracteres", this.getClass());
        if (!socket.connected()) {
            // jamais connecté (ou coupure déjà définitive) : toute attente serait vaine
            LogManager.getInstance().afficherMessageErreur(
                    evenement + " : connexion au serveur NodeJs non etablie, message non envoye", this.getClass());
            return;
        }
        final CountDownLatch envoiTermine = new CountDownLatch(1);
        final AtomicReference<String> echec = new AtomicReference<String>();
        // faux si la connexion interne est inaccessible : échec non détectable
        final AtomicBoolean verifiable = new AtomicBoolean(true);
        final long debut = System.currentTimeMillis();
        // Emitting and registering the drain, error and close listeners in one task on the
        // Socket.IO event thread means no event from this emit can run before the listeners exist.
        // Moving the listener setup out of this task could miss a fast drain.
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                socket.emit(evenement, message);
                io.socket.engineio.client.Socket moteur = recupererMoteurEngineIo(socket.io());
                // This releases the latch at once, so the caller falls back to a fixed 3 s pause
                // instead of the 10-minute wait.
                if (moteur == null) {
                    verifiable.set(false);
                    envoiTermine.countDown();
                    return;
                }
                // drain (message reellement envoye par la connexion interne) : succes
                moteur.once(io.socket.engineio.client.Socket.EVENT_DRAIN, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        envoiTermine.countDown();
                    }
                });
                // erreur de la connexion engine.io : échec
                moteur.once(io.socket.engineio.client.Socket.EVENT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Whichever of drain, error and close fires first releases the latch, and
                        // only the first failure is kept. A drain that comes before an error
                        // leaves echec null and counts as a success.
                        echec.compareAndSet(null, "erreur de connexion code=" + suivi.decrire(args) + " " + Arrays.toString(args));
                        envoiTermine.countDown();
                    }
                });
                moteur.once(io.socket.engineio.client.Socket.EVENT_CLOSE, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        String raison = args.length > 0 ? String.valueOf(args[0]) : "";
                        // Only the reason "ping timeout" maps to SIGNALISATION-PING; any other
                        // reason, or none, gives SIGNALISATION-ERREUR.
                        String code = "ping timeout".equals(raison) ? ErreurEchange.SIGNALISATION_PING : ErreurEchange.SIGNALISATION_ERREUR;
                        echec.compareAndSet(null, "connexion fermee code=" + code + " " + Arrays.toString(args));
                        envoiTermine.countDown();
                    }
                });
            }
        });
        // This returns false after 600 000 ms (10 minutes). This local termine hides the field of
        // the same name.
        boolean termine = envoiTermine.await(DELAI_MAX_ENVOI_NODEJS_MS, TimeUnit.MILLISECONDS);
        long duree = System.currentTimeMillis() - debut;
        // This is tested first because, when the send is unverifiable, the latch was released
        // without any confirmation, so termine and echec carry no information.
        if (!verifiable.get()) {
            // connexion interne inaccessible : l'émission a été faite, l'envoi ne peut pas être vérifié
            LogManager.getInstance().afficherMessageErreur(
                    evenement + " : fin de l'envoi non verifiable, pause de " + PAUSE_ENVOI_NON_VERIFIABLE_MS + " ms", this.getClass());
            Thread.sleep(PAUSE_ENVOI_NON_VERIFIABLE_MS);
        } else if (!termine) {
            LogManager.getInstance().afficherMessageErreur(
                    evenement + " : envoi non termine apres " + duree + " ms", this.getClass());
        } else if (echec.get() != null) {
            LogManager.getInstance().afficherMessageErreur(
                    evenement + " : echec de l'envoi apres " + duree + " ms : " + echec.get(), this.getClass());
        } else {
            LogManager.getInstance().afficherMessageInfo(
                    evenement + " : message recu par le serveur NodeJs en " + duree + " ms", this.getClass());
        }
    }

    /**
     * Accès (best effort) à la connexion interne du client Socket.IO pour écouter
     * {@code drain}/{@code error}/{@code close}. Si indisponible, retourne
     * {@code null} (l'émission a quand même été faite).
     */
    private io.socket.engineio.client.Socket recupererMoteurEngineIo(Manager manager) {
        try {
            // This reads the private "engine" field of Manager by reflection. A missing field, a
            // refused access or a null value all lead to null and an unverifiable send.
            Field champ = Manager.class.getDeclaredField("engine");
            champ.setAccessible(true);
            return (io.socket.engineio.client.Socket) champ.get(manager);
        } catch (Exception e) {
            // champ absent ou inaccessible dans cette version du client
            LogManager.getInstance().afficherMessageErreur(
                    "Moteur engine.io inaccessible : " + e.getMessage(), this.getClass());
            return null;
        }
    }
}
