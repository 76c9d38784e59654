/*
 * Raised when an exchange with a server fails. It extends ExecutionException so callers handle it
 * with other execution failures, keeping the cause.
 */
package fr.ralvitia.signature.commun.exception.execution;

/**
 * Erreur survenue lors d'un échange avec un serveur.
 */
public class TransfertExecutionException extends ExecutionException {

    private static final long serialVersionUID = 1L;

    public TransfertExecutionException(final String message) {
        super(message);
    }

    public TransfertExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
