package fr.ralvitia.signature.applet;

import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.securite.provider.TypeOs;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Base de tous les traitements et applets : paramètres de la page, appels des fonctions de la page
 * au travers de l'hôte de l'applet, et exécution du traitement ({@link #initialiserGui()}) sur un
 * thread qui lui est propre.
 */
public abstract class AbstractApplet extends JApplet {

    private static final long serialVersionUID = 1L;

    /** Nom de la fonction de la page qui reçoit le résultat du traitement. */
    protected String methodeJavascriptRenvoiResultat;

    /** Nom de la fonction de la page appelée au début d'une attente. */
    protected String methodeJavascriptDebutAttente;

    /** Nom de la fonction de la page appelée à la fin d'une attente. */
    protected String methodeJavascriptFinAttente;

    /** Système d'exploitation du poste. */
    protected TypeOs os;

    @Override
    public void init() {
        String nomOs = System.getProperty("os.name", "");
        os = nomOs.startsWith("Windows") ? TypeOs.Windows : nomOs.startsWith("Mac") ? TypeOs.MacOs
                : nomOs.startsWith("Linux") ? TypeOs.Linux : TypeOs.Indetermine;
        methodeJavascriptRenvoiResultat = getParameterAvecMessage("methodeJavascriptRenvoiResultat");
        methodeJavascriptDebutAttente = getParameterAvecMessage("methodeJavascriptDebutAttente");
        methodeJavascriptFinAttente = getParameterAvecMessage("methodeJavascriptFinAttente");
        setLocale(getParameterAvecMessage("locale"));
        setEcraserJavaPolicy(getParameterAvecMessage("ecraserJavaPolicy"));
    }

    /**
     * Le corps du traitement.
     */
    protected abstract void initialiserGui() throws Throwable;

    /**
     * Lance le traitement sur un thread qui lui est propre ; une erreur de paramétrage finit en
     * alerte, toute autre erreur en message d'erreur, puis le journal est transmis.
     */
    public void executer() {
        new Thread(getClass().getSimpleName()) {
            @Override
            public void run() {
                try {
                    initialiserGui();
                } catch (Throwable e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, AbstractApplet.this.getClass());
                    boolean parametrage = e instanceof ParametrageException;
                    JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(),
                            I18nUtil.get(parametrage ? "INFORMATION_MESSAGE_ALERTE" : "INFORMATION_MESSAGE_ERREUR"),
                            parametrage ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
                    lireLogs(AbstractApplet.this.getClass());
                }
            }
        }.start();
    }

    /**
     * @return le paramètre de l'applet, null (et un avertissement) s'il est absent.
     */
    public String getParameterAvecMessage(String nom) {
        return lireParametreApplet(nom);
    }

    protected final String lireParametreApplet(String nom) {
        String valeur = getParameter(nom);
        if (valeur == null) {
            LogManager.getInstance().afficherMessageWarning("Paramètre non fourni : [" + nom + "]", getClass());
        }
        return valeur;
    }

    protected void appellerMethodeJavascript(String methodeJavascript, String... parametres) {
        appellerMethodeJavascript(methodeJavascript, false, parametres);
    }

    protected void appellerMethodeJavascript(String methodeJavascript, boolean verbeux, String... parametres) {
        appellerPage(methodeJavascript, verbeux, parametres);
    }

    /**
     * Appelle la fonction de la page si elle est nommée.
     */
    protected final void appellerPage(String methodeJavascript, boolean verbeux, String... parametres) {
        if (methodeJavascript != null) {
            appellerMethodeJs(methodeJavascript, verbeux, parametres);
        }
    }

    /**
     * Appelle la fonction de la page : l'hôte de l'applet reçoit l'URL "javascript:methode(args)",
     * chaque argument en chaîne JavaScript (nombres et booléens tels quels).
     */
    protected void appellerMethodeJs(String methodeJavascript, boolean verbeux, Object[] arguments) {
        StringBuilder appel = new StringBuilder(methodeJavascript).append('(');
        for (int i = 0; i < arguments.length; i++) {
            Object argument = arguments[i];
            if (i > 0) {
                appel.append(',');
            }
            if (argument instanceof Number || argument instanceof Boolean) {
                appel.append(argument);
            } else {
                appel.append('\'').append(String.valueOf(argument).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")).append('\'');
            }
        }
        appel.append(')');
        if (verbeux) {
            LogManager.getInstance().afficherMessageInfo("Appel de la page : " + appel, getClass());
        }
        try {
            getAppletContext().showDocument(new URL(null, "javascript:" + appel, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    throw new IOException("Une URL javascript: ne s'ouvre pas");
                }
            }));
        } catch (IOException e) {
            LogManager.getInstance().afficherMessageErreur("Appel de la page impossible : " + appel, e, getClass());
        }
    }

    /**
     * Transmet le journal du traitement à la fonction de la page qui le recueille.
     */
    protected void lireLogs(Class clazz) {
        transmettreJournal(clazz);
    }

    protected final void transmettreJournal(Class clazz) {
        File fichier = LoggerFactory.getFichier();
        try {
            appellerPage(getParameterAvecMessage("methodeJavascriptRecuperationLog"), false,
                    fichier.exists() ? new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8) : "");
        } catch (IOException e) {
            LogManager.getInstance().afficherMessageErreur("Lecture du journal impossible : " + fichier, e, clazz);
        }
    }

    /**
     * Langue de l'interface ("fr"...) ; vide ou absente, celle du poste reste.
     */
    public void setLocale(String locale) {
        if (!Util.estVide(locale)) {
            setLocale(new Locale(locale));
        }
    }

    /**
     * Réglage des applets du navigateur (remplacement du java.policy) : sans objet pour le
     * programme de bureau, il est seulement tracé.
     */
    public void setEcraserJavaPolicy(String ecraserJavaPolicy) {
        LogManager.getInstance().afficherMessageInfo("ecraserJavaPolicy : " + ecraserJavaPolicy, getClass());
    }

    public void setMethodeJavascriptRenvoiResultat(String methodeJavascriptRenvoiResultat) {
        this.methodeJavascriptRenvoiResultat = methodeJavascriptRenvoiResultat;
    }
}
