/*
 * Raised when decryption fails. It is the parent of CertificatDechiffrementIntrouvableException,
 * so one catch handles both, with an optional cause.
 */
package fr.ralvitia.signature.commun.exception.execution;

/**
 * Erreur survenue lors du déchiffrement.
 */
public class DechiffrementExecutionException extends ExecutionException {

    private static final long serialVersionUID = 1L;

    public DechiffrementExecutionException(final String message) {
        super(message);
    }

    public DechiffrementExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
