package fr.ralvitia.signature.commun.exception.execution;

/**
 * Erreur survenue pendant l'exécution d'un traitement (signature, chiffrement, transfert...).
 */
public class ExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExecutionException(final String message) {
        super(message);
    }

    public ExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
