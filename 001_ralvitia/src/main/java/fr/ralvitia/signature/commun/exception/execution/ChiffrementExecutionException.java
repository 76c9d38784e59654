/*
 * Raised when encryption fails. Extending ExecutionException lets callers catch it with other
 * execution failures, optionally keeping the underlying cause.
 */
package fr.ralvitia.signature.commun.exception.execution;

/**
 * Erreur survenue lors du chiffrement.
 */
public class ChiffrementExecutionException extends ExecutionException {

    private static final long serialVersionUID = 1L;

    public ChiffrementExecutionException(final String message) {
        super(message);
    }

    public ChiffrementExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
