package fr.ralvitia.signature.http;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Erreur technique survenue pendant un échange HTTP avec le serveur.
 *
 *
 */
public class ErreurEchange extends IOException {

    /** UID de version de la sérialisation. */
    private static final long serialVersionUID = 1L;

    public static final String HTTP_PREFIXE = "HTTP-";

    public static final String HTTP_200_INVALIDE = "HTTP-200-INVALIDE";

    public static final String HTTP_200_VIDE = "HTTP-200-VIDE";

    public static final String MODULE_PREFIXE = "MODULE-";

    public static final String DELAI_DEPASSE = "DELAI-DEPASSE";

    public static final String CONNEXION_COUPEE = "CONNEXION-COUPEE";

    public static final String TLS = "TLS";

    public static final String INJOIGNABLE = "INJOIGNABLE";

    public static final String SIGNALISATION_DELAI = "SIGNALISATION-DELAI";

    public static final String SIGNALISATION_PING = "SIGNALISATION-PING";

    public static final String SIGNALISATION_ERREUR = "SIGNALISATION-ERREUR";

    /** Code d'erreur. */
    private final String codeErreur;

    /** Code HTTP de la réponse, s'il y a eu une réponse (null sinon). */
    private final Integer httpStatus;

    /** URL appelée (null si inconnue). */
    private final String urlCible;

    private final EtapeEchange etape;
    private final String idBlocage;
    private final long horodatage;

    public ErreurEchange(String codeErreur, Integer httpStatus, String urlCible, EtapeEchange etape, String idBlocage, Throwable cause) {
	// The exception message is the code, followed by a space and the URL when the URL is known.
	super(codeErreur + (urlCible != null ? " " + urlCible : ""), cause);
	// Taken when the exception is built, not when the underlying failure happened. getHeure
	// formats this value.
	horodatage = System.currentTimeMillis();
	this.codeErreur = codeErreur;
	this.httpStatus = httpStatus;
	this.urlCible = urlCible;
	// A null step becomes AUTRE, so getEtape never returns null.
	this.etape = (etape != null) ? etape : EtapeEchange.AUTRE;
	this.idBlocage = idBlocage;
    }

    /**
     * Recherche une exception ErreurEchange dans la chaîne des causes.
     *
     * @param erreur
     * 	Erreur de départ à remonter.
     * @return L'exception ErreurEchange trouvée, ou null si aucune.
     */
    public static ErreurEchange trouver(Throwable erreur) {
	// (les causes déjà vues arrêtent le parcours pour éviter les cycles)
	Map<Throwable, Boolean> vues = new IdentityHashMap<Throwable, Boolean>();
	// Identity comparison ignores any overridden equals. A cause seen twice ends the walk, so a
	// cyclic chain cannot loop. The outermost ErreurEchange in the chain is returned.
	for (Throwable courante = erreur; courante != null && !vues.containsKey(courante); courante = courante.getCause()) {
	    if (courante instanceof ErreurEchange) {
		return (ErreurEchange)courante;
	    }
	    vues.put(courante, Boolean.TRUE);
	}
	return null;
    }

    public String getCodeErreur() {
	return codeErreur;
    }

    public Integer getHttpStatus() {
	return httpStatus;
    }

    public String getUrlCible() {
	return urlCible;
    }

    public EtapeEchange getEtape() {
	return etape;
    }

    public String getIdBlocage() {
	return idBlocage;
    }

    public long getHorodatage() {
	return horodatage;
    }

    /**
     * @return Heure de l'erreur (HH:mm:ss).
     */
    public String getHeure() {
	// A new formatter on each call, because SimpleDateFormat is not thread-safe. The time shown is
	// in the JVM's default time zone.
	return new SimpleDateFormat("HH:mm:ss").format(new Date(horodatage));
    }
}
