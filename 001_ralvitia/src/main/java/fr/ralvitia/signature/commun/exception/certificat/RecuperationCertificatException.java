package fr.ralvitia.signature.commun.exception.certificat;

/**
 * Erreur lors de la récupération d'un certificat ou de sa bi-clé.
 */
public class RecuperationCertificatException extends Exception {

    private static final long serialVersionUID = 1L;

    public RecuperationCertificatException(final String message) {
        super(message);
    }

    public RecuperationCertificatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
