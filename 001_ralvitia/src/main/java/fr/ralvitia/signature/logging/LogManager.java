package fr.ralvitia.signature.logging;

import java.util.logging.Level;

/**
 * Journalisation des traitements : chaque message, marqué de son niveau et de la classe qui
 * l'émet, va dans le fichier du journal en cours (voir {@link LoggerFactory}) et sur la console.
 */
public final class LogManager {

    private static final LogManager instance = new LogManager();

    private LogManager() {
    }

    public static LogManager getInstance() {
        return instance;
    }

    public void afficherMessageInfo(String message, Class<?> origine) {
        journaliser(Level.INFO, message, null, origine);
    }

    public void afficherMessageWarning(String message, Class<?> origine) {
        journaliser(Level.WARNING, message, null, origine);
    }

    public void afficherMessageWarning(String message, Throwable cause, Class<?> origine) {
        journaliser(Level.WARNING, message, cause, origine);
    }

    public void afficherMessageErreur(String message, Class<?> origine) {
        journaliser(Level.SEVERE, message, null, origine);
    }

    public void afficherMessageErreur(String message, Throwable cause, Class<?> origine) {
        journaliser(Level.SEVERE, message, cause, origine);
    }

    private void journaliser(Level niveau, String message, Throwable cause, Class<?> origine) {
        LoggerFactory.getLogger().logp(niveau, origine != null ? origine.getName() : null, null, message, cause);
    }
}
