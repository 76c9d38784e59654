package fr.ralvitia.signature.commun.exception.certificat;

/**
 * Erreur lors de la manipulation du certificat choisi.
 */
public class ManipulationCertificatException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManipulationCertificatException(final String message) {
        super(message);
    }
}
