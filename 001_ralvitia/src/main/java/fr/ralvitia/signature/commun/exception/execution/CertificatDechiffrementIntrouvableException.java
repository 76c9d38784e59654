package fr.ralvitia.signature.commun.exception.execution;

/**
 * Aucune des bi-clés destinataires du bloc n'est disponible pour le déchiffrer.
 */
public class CertificatDechiffrementIntrouvableException extends DechiffrementExecutionException {

    private static final long serialVersionUID = 1L;

    public CertificatDechiffrementIntrouvableException(final String message) {
        super(message);
    }
}
