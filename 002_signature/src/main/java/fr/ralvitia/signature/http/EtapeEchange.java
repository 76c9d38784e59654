package fr.ralvitia.signature.http;

/**
 * Étape du flux à laquelle une erreur technique est survenue.
 *
 *
 */
public enum EtapeEchange {

    /** Appel de validation. */
    VALIDATION,
    /** Dépôt de la réponse. */
    DEPOT,
    /** Connexion de notification socket.io. */
    SIGNALISATION,
    /** Autre appel technique. */
    AUTRE;

    /**
     * Déduit l'étape du flux à partir de l'URL appelée.
     *
     * @param url
     * 	URL appelée.
     * @return L'étape déduite ({@link #AUTRE} si non identifiable).
     */
    public static EtapeEchange deduire(String url) {
	if (url == null) {
	    return AUTRE;
	}

	// Lowercased so the matching ignores case. Order matters: a URL containing both socket.io and
	// receptionreponse is classed as SIGNALISATION.
	String adresse = url.toLowerCase();

	if (adresse.contains("socket.io")) {
	    return SIGNALISATION;
	} else if (adresse.contains("receptionreponse")) {
	    return DEPOT;
	} else if (adresse.contains("/validation/")) {
	    return VALIDATION;
	} else {
	    return AUTRE;
	}
    }
}
