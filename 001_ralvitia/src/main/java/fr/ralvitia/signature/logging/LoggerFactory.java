package fr.ralvitia.signature.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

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
                    // Ajout au fichier sans verrou : plusieurs lancements du programme peuvent écrire dans le même journal
                    StreamHandler fichier = new StreamHandler(new FileOutputStream(getFichier(), true), new Formatter() {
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
                    }) {
                        @Override
                        public synchronized void publish(LogRecord ligne) {
                            super.publish(ligne);
                            flush();
                        }
                    };
                    fichier.setEncoding("UTF-8");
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
