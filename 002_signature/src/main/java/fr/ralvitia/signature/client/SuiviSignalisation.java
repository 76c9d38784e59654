/*
 * Watches one Socket.IO client and turns its connection failures into classified ErreurEchange
 * records. suivre hooks connect_error, error, connect_timeout and disconnect on the socket, plus a
 * responseHeaders listener on every transport the manager opens, so the latest handshake headers
 * are at hand when an error carries an HTTP status. Each recorded error replaces the previous one
 * and is logged with its code, target, event and time since tracking began; callers then read
 * getDerniereErreur or erreurOuDelai. Only events fired after suivre has run are seen, and
 * listener threads write what the caller reads, hence the atomic references.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.http.EtapeEchange;
import fr.ralvitia.signature.http.JournalEchange;
import fr.ralvitia.signature.logging.LogManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Convertit les pannes Socket.IO et les reponses HTTP du handshake en erreurs classees et tracables.
 */
public final class SuiviSignalisation {

    /**
     * Matches a whole message of exactly three digits after trimming: " 403 " matches, "HTTP 403"
     * and "4031" do not.
     */
    private static final Pattern CODE_HTTP = Pattern.compile("\\d{3}");

    private final String url;
    private final Class<?> origine;
    private final AtomicReference<ErreurEchange> derniereErreur = new AtomicReference<ErreurEchange>();
    private final AtomicReference<Map<String, List<String>>> derniersEntetes =
            new AtomicReference<Map<String, List<String>>>();
    /**
     * Start time for the duree field of every log line, fixed when suivre builds the tracker.
     */
    private final long debut = System.currentTimeMillis();

    /**
     * Enregistre les evenements de socket sur un client fraichement cree.
     *
     * @param socket socket Socket.IO a suivre
     * @param hostname origine HTTP(S) associee au socket
     * @param chemin chemin Socket.IO actuellement demande
     * @param origine classe metier a utiliser dans les traces
     * @return collecteur des erreurs de signalisation
     */
    public static SuiviSignalisation suivre(final Socket socket, final String hostname, final String chemin,
                                            final Class<?> origine) {
        final SuiviSignalisation suivi =
                new SuiviSignalisation(hostname + (chemin != null ? chemin : ""), origine);
        socket.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                suivi.enregistrer("connect_error", args);
            }
        }).on("error", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                suivi.enregistrer("error", args);
            }
        }).on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // A timeout carries no status, reference or cause and is always classed as a delay
                // on a GET.
                suivi.memoriser(
                        new ErreurEchange(ErreurEchange.SIGNALISATION_DELAI, null, suivi.cible("GET"),
                                EtapeEchange.SIGNALISATION, null, null),
                        "connect_timeout", null);
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                final String raison = args.length > 0 ? String.valueOf(args[0]) : "";
                // Only a ping timeout counts as an error; any other reason is logged as info and
                // leaves the last error untouched.
                if ("ping timeout".equals(raison)) {
                    suivi.memoriser(
                            new ErreurEchange(ErreurEchange.SIGNALISATION_PING, null, suivi.cible("GET"),
                                    EtapeEchange.SIGNALISATION, null, null),
                            "disconnect", raison);
                } else {
                    LogManager.getInstance().afficherMessageInfo(
                            "[Signalisation] deconnexion : " + raison, suivi.origine);
                }
            }
        });
        socket.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // A header listener is added to each new transport, so after a transport switch
                // the most recent handshake headers replace earlier ones.
                final Transport transport = (Transport) args[0];
                transport.on("responseHeaders", new Emitter.Listener() {
                    @Override
                    public void call(final Object... entetes) {
                        if (entetes.length > 0 && entetes[0] instanceof Map) {
                            // Only Map payloads are kept; anything else leaves the previously
                            // captured headers in place.
                            suivi.derniersEntetes.set((Map<String, List<String>>) entetes[0]);
                        }
                    }
                });
            }
        });
        return suivi;
    }

    /**
     * Fournit la derniere panne observee.
     */
    public ErreurEchange getDerniereErreur() {
        return derniereErreur.get();
    }

    /**
     * Retourne la panne socket ou un classement delai si l'attente expire sans evenement d'erreur.
     */
    public ErreurEchange erreurOuDelai() {
        final ErreurEchange erreur = derniereErreur.get();
        // The fallback delay error is built on each call and not stored, so getDerniereErreur
        // still returns null in that case.
        return erreur != null
                ? erreur
                : new ErreurEchange(ErreurEchange.SIGNALISATION_DELAI, null, cible("GET"), EtapeEchange.SIGNALISATION, null, null);
    }

    /**
     * Traduit une erreur de handshake en code d'erreur.
     */
    public String decrire(final Object... args) {
        // Classifies without storing or logging, using whatever headers were captured last; with
        // no argument the result is SIGNALISATION_ERREUR.
        return classer(args.length > 0 ? args[0] : null).getCodeErreur();
    }

    private void enregistrer(final String evenement, final Object... args) {
        final Object erreur = args.length > 0 ? args[0] : null;
        memoriser(classer(erreur), evenement, erreur);
    }

    private ErreurEchange classer(final Object erreur) {
        String methode = "GET";
        // The test is case-sensitive, so a message containing "POST" in capitals stays GET.
        if (erreur instanceof EngineIOException && erreur.toString().contains("post")) {
            // Une erreur de transport mentionnant "post" concerne une requete POST.
            methode = "POST";
        }
        final Throwable exception = erreur instanceof Throwable ? (Throwable) erreur : null;
        // Code precedence: an HTTP status found in the cause chain gives HTTP_PREFIXE plus the
        // status (e.g. 502), else JournalEchange.classerReseau on the throwable, else
        // SIGNALISATION_ERREUR, which is also what a non-Throwable payload such as a string gets.
        final Integer status = statusHttp(exception);
        String code;
        if (status != null) {
            code = ErreurEchange.HTTP_PREFIXE + status;
        } else {
            code = exception != null ? JournalEchange.classerReseau(exception) : null;
            if (code == null) {
                code = ErreurEchange.SIGNALISATION_ERREUR;
            }
        }
        // A reference is looked up in the captured headers only for HTTP errors; network and
        // generic errors carry none.
        final String reference = status != null
                ? JournalEchange.extraireReference(derniersEntetes.get(), null, null)
                : null;
        return new ErreurEchange(code, status, cible(methode), EtapeEchange.SIGNALISATION, reference, exception);
    }

    private static Integer statusHttp(final Throwable erreur) {
        // The identity set stops the walk if a cause chain loops back on itself; the first
        // IOException whose message is three digits wins, e.g. a RuntimeException caused by
        // IOException("404") yields 404.
        final Map<Throwable, Boolean> vues = new IdentityHashMap<Throwable, Boolean>();
        for (Throwable courante = erreur; courante != null && !vues.containsKey(courante);
             courante = courante.getCause()) {
            vues.put(courante, Boolean.TRUE);
            final String message = courante.getMessage();
            if (courante instanceof IOException && message != null && CODE_HTTP.matcher(message.trim()).matches()) {
                return Integer.valueOf(message.trim());
            }
        }
        return null;
    }

    private void memoriser(final ErreurEchange erreur, final String evenement, final Object detail) {
        // The newest error always replaces the previous one, which is kept only to decide below
        // whether to log headers.
        final ErreurEchange precedente = derniereErreur.getAndSet(erreur);
        final StringBuilder ligne = new StringBuilder("ERREUR SIGNALISATION code=").append(erreur.getCodeErreur());
        if (erreur.getHttpStatus() != null) {
            ligne.append(" status=").append(erreur.getHttpStatus());
        }
        ligne.append(" etape=").append(erreur.getEtape())
             .append(' ').append(erreur.getUrlCible())
             .append(" evenement=").append(evenement)
             .append(" duree=").append(System.currentTimeMillis() - debut).append("ms");
        if (erreur.getIdBlocage() != null) {
            ligne.append(" reference=").append(erreur.getIdBlocage());
        }
        if (detail != null) {
            ligne.append(" cause=").append(decrireCause(detail));
        }
        LogManager.getInstance().afficherMessageErreur(ligne.toString(), origine);
        final Map<String, List<String>> entetes = derniersEntetes.get();
        // Headers are dumped only for HTTP errors and only when the code differs from the last
        // one, so two 403s in a row log them once, while 403 then 502 logs them twice.
        if (entetes != null && erreur.getHttpStatus() != null
                && (precedente == null || !precedente.getCodeErreur().equals(erreur.getCodeErreur()))) {
            LogManager.getInstance().afficherMessageErreur(
                    "En-tetes de reponse : " + JournalEchange.decrireEntetes(entetes), origine);
        }
    }

    private static String decrireCause(final Object detail) {
        if (!(detail instanceof Throwable)) {
            return String.valueOf(detail);
        }
        final StringBuilder texte = new StringBuilder(detail.toString());
        final Throwable cause = ((Throwable) detail).getCause();
        // Only one cause level is appended, and a throwable that is its own cause is not repeated.
        if (cause != null && cause != detail) {
            texte.append(" <- ").append(cause);
        }
        return texte.toString();
    }

    private SuiviSignalisation(final String url, final Class<?> origine) {
        this.url = url;
        this.origine = origine;
    }

    /**
     * The wording of the target is left to JournalEchange.decrireCible, given the method and the
     * tracked URL.
     */
    private String cible(final String methode) {
        return JournalEchange.decrireCible(methode, url);
    }
}
