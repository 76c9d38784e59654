package fr.ralvitia.signature.commun.exception.execution;

/**
 * Erreur survenue lors de la signature ou de la vérification d'une signature.
 */
public class SignatureExecutionException extends ExecutionException {

    private static final long serialVersionUID = 1L;

    public SignatureExecutionException(final String message) {
        super(message);
    }

    public SignatureExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
