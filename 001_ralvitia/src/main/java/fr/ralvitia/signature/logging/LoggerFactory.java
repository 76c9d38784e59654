package fr.ralvitia.signature.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Choisit le journal du traitement en cours : un fichier par nom de journal, dans le répertoire
 * temporaire du système (<tmp>/<nom>.log). Chaque traitement donne son nom au chargement de sa
 * classe ; le dernier nom donné reçoit les messages qui suivent.
 */
public final class LoggerFactory {

    private static String nomLogger = "IntelSign";

    private static Logger logger;

    private LoggerFactory() {
    }

    public static synchronized void setNomLogger(String nom) {
        if (!nom.equals(nomLogger)) {
            nomLogger = nom;
            logger = null;
        }
    }

    /**
     * @return le fichier du journal en cours (il n'existe qu'après le premier message).
     */
    public static synchronized File getFichier() {
        return new File(System.getProperty("java.io.tmpdir"), nomLogger + ".log");
    }

    static synchronized Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger("fr.ralvitia.signature." + nomLogger);
            if (logger.getHandlers().length == 0) {
                try {
                    FileHandler fichier = new FileHandler(getFichier().getPath(), true);
                    fichier.setEncoding("UTF-8");
                    fichier.setFormatter(new Formatter() {
                        @Override
                        public String format(LogRecord ligne) {
                            StringBuilder texte = new StringBuilder(String.format("%1$tF %1$tT,%1$tL %2$-7s [%3$s] %4$s%n",
                                    ligne.getMillis(), ligne.getLevel().getName(), ligne.getSourceClassName(), ligne.getMessage()));
                            if (ligne.getThrown() != null) {
                                StringWriter pile = new StringWriter();
                                ligne.getThrown().printStackTrace(new PrintWriter(pile));
                                texte.append(pile);
                            }
                            return texte.toString();
                        }
                    });
                    logger.addHandler(fichier);
                } catch (IOException e) {
                    // sans fichier, les messages restent sur la console
                    System.err.println("Journal " + getFichier() + " inaccessible : " + e.getMessage());
                }
            }
        }
        return logger;
    }
}
