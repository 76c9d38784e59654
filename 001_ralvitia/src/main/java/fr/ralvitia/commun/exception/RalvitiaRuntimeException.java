package fr.ralvitia.commun.exception;

/**
 * Erreur technique non contrôlée : les appelants n'ont pas à la déclarer.
 */
public class RalvitiaRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RalvitiaRuntimeException(final String message) {
        super(message);
    }

    public RalvitiaRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
