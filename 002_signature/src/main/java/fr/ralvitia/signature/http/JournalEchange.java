/*
 * Turns failed HTTP exchanges into ErreurEchange values and logs each one with a single summary
 * line. echec is the general entry point: it returns an existing ErreurEchange unchanged, sends
 * failures recognised as network faults to erreurReseau, and sends anything with a readable status
 * to erreurHttp. Network faults are classified by walking the cause chain in a fixed order of
 * exception types. HTTP and unusable responses look for an incident reference first in headers and
 * then in a body capped at 16384 bytes. Header dumps hide cookie values and authorization values,
 * and the class holds only immutable static constants.
 */
package fr.ralvitia.signature.http;

import fr.ralvitia.signature.logging.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Journalisation structurée des échanges HTTP et leur classification.
 */
public final class JournalEchange {

	/** Taille maximale lue du corps d'une réponse d'erreur. */
	private static final int TAILLE_MAX_CORPS_LU = 16384;

	/**
	 * Matches a French or English label, an optional colon and any HTML tags between label and
	 * value, then captures an identifier of at least six characters that starts with a letter or
	 * digit. For example, "Request ID: <b>abc-12345</b>" captures "abc-12345"; "requ.{1,2}te"
	 * accepts either one or two arbitrary characters in place of the accented letter.
	 */
	private static final Pattern REFERENCE_DANS_CORPS = Pattern.compile(
			"(?:Identifiant de la requ.{1,2}te|ID de blocage|support ID(?:\\s+is)?|Request ID)"
					+ "\\s*:?\\s*(?:<[^>]*>\\s*:?\\s*)*([A-Za-z0-9][A-Za-z0-9-]{5,})",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Reconnaît le début d'une page HTML. */
	private static final Pattern DEBUT_HTML = Pattern.compile(
			"^\\s*(?:<!--.*?-->\\s*)*<(?:!doctype\\s+html|html|head|body)[\\s>]",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** En-têtes (casse ignorée) portant directement une référence d'incident. */
	private static final String[] EN_TETES_REFERENCE = { "x-deny-id", "x-block-id" };

	/**
	 * Only static methods are offered, so the class is never instantiated.
	 */
	private JournalEchange() {
	}

	/**
	 * {@code METHODE /chemin}, avec le seul paramètre {@code page} conservé — sans hôte ni
	 * jeton, pour les libellés et les journaux.
	 */
	public static String decrireCible(final String methode, final String url) {
		// With no URL the method name alone is returned, and it may itself be null.
		if (url == null) {
			return methode;
		}
		String chemin = url;
		try {
			final URL adresse = new URL(url);
			chemin = adresse.getPath();
			final String page = parametre(adresse.getQuery(), "page");
			if (page != null) {
				chemin = chemin + "?page=" + page;
			}
		} catch (final Exception e) {
			// When the string does not parse as a URL, only the query is cut off, so any scheme or
			// host it contains stays in the label.
			final int debutParametres = url.indexOf('?');
			if (debutParametres >= 0) {
				chemin = url.substring(0, debutParametres);
			}
		}
		if (chemin == null || chemin.isEmpty()) {
			chemin = "/";
		}
		return methode != null ? methode + " " + chemin : chemin;
	}

	/**
	 * Returns the raw, undecoded value of the first pair named exactly nom followed by "="; a bare
	 * "page" with no "=" is not matched.
	 */
	private static String parametre(final String requete, final String nom) {
		if (requete == null) {
			return null;
		}
		for (final String paire : requete.split("&")) {
			if (paire.startsWith(nom + "=")) {
				return paire.substring(nom.length() + 1);
			}
		}
		return null;
	}

	/**
	 * Classe une erreur réseau selon sa cause. Renvoie {@code null} si la cause échappe à
	 * toute classification : l'appelant conserve alors une classification provisoire.
	 */
	public static String classerReseau(final Throwable erreur) {
		// The chain is scanned once per category, so priority follows exception type rather than
		// position: a timeout anywhere in the chain wins over an earlier ConnectException.
		final List<Throwable> chaine = chaine(erreur);
		for (final Throwable t : chaine) {
			if (t instanceof SocketTimeoutException) {
				return ErreurEchange.DELAI_DEPASSE;
			}
		}
		for (final Throwable t : chaine) {
			if (t instanceof ConnectException || t instanceof UnknownHostException
					|| t instanceof NoRouteToHostException || t instanceof PortUnreachableException) {
				return ErreurEchange.INJOIGNABLE;
			}
		}
		for (final Throwable t : chaine) {
			if (t instanceof SSLHandshakeException || t instanceof CertificateException
					|| t instanceof CertPathValidatorException) {
				return ErreurEchange.TLS;
			}
		}
		// The handshake and certificate types were already taken as TLS by the previous pass;
		// remaining socket or end-of-stream failures count as a cut connection.
		for (final Throwable t : chaine) {
			if (t instanceof SocketException || t instanceof EOFException) {
				return ErreurEchange.CONNEXION_COUPEE;
			}
		}
		for (final Throwable t : chaine) {
			// A generic SSLException is judged by its message: for example, "Connection reset"
			// counts as a cut connection, while any other text counts as TLS.
			if (t instanceof SSLException) {
				return estCoupure(t.getMessage()) ? ErreurEchange.CONNEXION_COUPEE : ErreurEchange.TLS;
			}
		}
		// For example, a plain IOException with no classified cause yields null.
		return null;
	}

	private static boolean estCoupure(final String message) {
		if (message == null) {
			return false;
		}
		final String texte = message.toLowerCase();
		return texte.contains("reset") || texte.contains("abort") || texte.contains("broken pipe")
				|| texte.contains("recv failed") || texte.contains("socket write error")
				|| texte.contains("closed") || texte.contains("end of file");
	}

	/**
	 * Follows getCause from the given throwable; identity tracking stops on a cycle even if equals
	 * is overridden, and a null input gives an empty list.
	 */
	private static List<Throwable> chaine(final Throwable erreur) {
		final List<Throwable> chaine = new ArrayList<>();
		final Map<Throwable, Boolean> vues = new IdentityHashMap<>();
		Throwable courante = erreur;
		while (courante != null && !vues.containsKey(courante)) {
			chaine.add(courante);
			vues.put(courante, Boolean.TRUE);
			courante = courante.getCause();
		}
		return chaine;
	}

	/** Construit et journalise l'erreur d'un échec réseau. */
	public static ErreurEchange erreurReseau(final String methode, final String url,
			final long dureeMs, final Throwable cause, final Class<?> origine) {
		// An unclassified cause is logged as a cut connection.
		String code = classerReseau(cause);
		if (code == null) {
			code = ErreurEchange.CONNEXION_COUPEE;
		}
		final ErreurEchange erreur = new ErreurEchange(code, null, decrireCible(methode, url),
				EtapeEchange.deduire(url), null, cause);
		LogManager.getInstance().afficherMessageErreur(
				"ERREUR RESEAU code=" + code + " etape=" + erreur.getEtape() + " "
				+ erreur.getUrlCible() + " duree=" + dureeMs + "ms cause=" + cause, origine);
		return erreur;
	}

	/**
	 * Traduit un échec d'échange en erreur. Une erreur déjà construite est renvoyée telle
	 * quelle ; si la cause n'est pas classée comme réseau et qu'un statut HTTP est lisible
	 * sur la connexion, on obtient une erreur HTTP ({@link #erreurHttp}), sinon l'échec se
	 * classe par sa cause ({@link #erreurReseau}).
	 */
	public static ErreurEchange echec(final HttpURLConnection connexion, final String methode, final String url,
			final long dureeMs, final IOException erreur, final Class<?> origine) {
		// An error already built here is returned as is, so it is neither reclassified nor logged
		// again.
		if (erreur instanceof ErreurEchange) {
			return (ErreurEchange) erreur;
		}
		int status = -1;
		// The status is queried only for causes not recognised as network faults, so a timeout is
		// never reported as an HTTP error; -1 from getResponseCode or an IOException both lead to
		// the network path.
		if (classerReseau(erreur) == null) {
			try {
				status = connexion.getResponseCode();
			} catch (final IOException e) {
				status = -1;
			}
		}
		if (status == -1) {
			return erreurReseau(methode, url, dureeMs, erreur, origine);
		}
		return erreurHttp(connexion, methode, url, status, dureeMs, erreur, origine);
	}

	/** Construit et journalise l'erreur d'une réponse HTTP en erreur. */
	public static ErreurEchange erreurHttp(final HttpURLConnection connexion, final String methode,
			final String url, final int status, final long dureeMs, final Throwable cause,
			final Class<?> origine) {
		final byte[] corps = lireCorpsErreur(connexion);
		final String typeContenu = connexion.getContentType();
		final String reference = extraireReference(connexion.getHeaderFields(), corps, typeContenu);
		// The declared Content-Length is preferred; without it, the logged length is the number of
		// bytes actually read, which is at most 16384.
		final long longueur = connexion.getContentLengthLong() >= 0 ? connexion.getContentLengthLong()
				: corps.length;
		// The code is HTTP_PREFIXE followed by the status number, for example the prefix followed
		// by 503.
		final ErreurEchange erreur = new ErreurEchange(ErreurEchange.HTTP_PREFIXE + status, status,
				decrireCible(methode, url), EtapeEchange.deduire(url), reference, cause);
		journaliser("ERREUR HTTP", erreur, dureeMs, typeContenu, longueur,
				connexion.getHeaderFields(), origine);
		return erreur;
	}

	/**
	 * Construit et journalise l'erreur d'une réponse reçue mais inexploitable. Seule la
	 * longueur du corps est journalisée, jamais son contenu.
	 */
	public static ErreurEchange reponseNonConforme(final String code, final HttpURLConnection connexion,
			final String methode, final String url, final Integer status, final long dureeMs,
			final byte[] corps, final String detail, final Class<?> origine) {
		// The connection may be null; then there are no headers or content type, and any reference
		// comes from the body decoded as UTF-8.
		final Map<String, List<String>> entetes = connexion != null ? connexion.getHeaderFields() : null;
		final String typeContenu = connexion != null ? connexion.getContentType() : null;
		final String reference = corps != null ? extraireReference(entetes, corps, typeContenu) : null;
		final ErreurEchange erreur = new ErreurEchange(code, status, decrireCible(methode, url),
				EtapeEchange.deduire(url), reference, null);
		// A null body is passed as length -1, which journaliser leaves out of the line.
		journaliser("ERREUR REPONSE", erreur, dureeMs, typeContenu, corps != null ? corps.length : -1,
				entetes, origine);
		if (detail != null) {
			LogManager.getInstance().afficherMessageErreur("Detail de la reponse : " + detail, origine);
		}
		return erreur;
	}

	/**
	 * Optional fields are omitted when they carry no value: a null status, negative duration, null
	 * content type, negative length or null reference; headers go on a second line only when
	 * present.
	 */
	private static void journaliser(final String nature, final ErreurEchange erreur, final long dureeMs,
			final String typeContenu, final long longueur, final Map<String, List<String>> entetes,
			final Class<?> origine) {
		final StringBuilder ligne = new StringBuilder(nature).append(" code=").append(erreur.getCodeErreur());
		if (erreur.getHttpStatus() != null) {
			ligne.append(" status=").append(erreur.getHttpStatus());
		}
		ligne.append(" etape=").append(erreur.getEtape()).append(' ').append(erreur.getUrlCible());
		if (dureeMs >= 0) {
			ligne.append(" duree=").append(dureeMs).append("ms");
		}
		if (typeContenu != null) {
			ligne.append(" content-type=").append(typeContenu);
		}
		if (longueur >= 0) {
			ligne.append(" longueur=").append(longueur);
		}
		if (erreur.getIdBlocage() != null) {
			ligne.append(" reference=").append(erreur.getIdBlocage());
		}
		LogManager.getInstance().afficherMessageErreur(ligne.toString(), origine);
		if (entetes != null && !entetes.isEmpty()) {
			LogManager.getInstance().afficherMessageErreur(
					"En-tetes de reponse : " + decrireEntetes(entetes), origine);
		}
	}

	/**
	 * En-têtes de réponse sous forme de trace : aucun octet du corps de réponse
	 * n'est lu, mais les jetons contenus dans les en-têtes sont masqués.
	 */
	public static String decrireEntetes(final Map<String, List<String>> entetes) {
		// The map must not be null; each value becomes "name: value", values are joined with " |
		// ", the null-keyed entry (the status line for HttpURLConnection) is written raw, and null
		// value lists are skipped.
		final StringBuilder texte = new StringBuilder();
		for (final Map.Entry<String, List<String>> entete : entetes.entrySet()) {
			if (entete.getValue() == null) {
				continue;
			}
			final String nom = entete.getKey();
			for (final String valeur : entete.getValue()) {
				if (texte.length() > 0) {
					texte.append(" | ");
				}
				if (nom == null) {
					texte.append(valeur);
				} else {
					texte.append(nom).append(": ").append(masquer(nom, valeur));
				}
			}
		}
		return texte.toString();
	}

	/** Masque les en-têtes susceptibles de porter un jeton ou une session. */
	private static String masquer(final String nom, final String valeur) {
		// Header names are compared in lower case, so any casing of these names is masked.
		final String nomMinuscule = nom.toLowerCase();
		if (nomMinuscule.equals("set-cookie") || nomMinuscule.equals("cookie")) {
			final StringBuilder masque = new StringBuilder();
			// Only the value of the first name=value segment is hidden; attributes after it are
			// kept, so "SID=abc; Path=/; HttpOnly" becomes "SID=***; Path=/; HttpOnly".
			for (final String morceau : valeur.split(";")) {
				final String partie = morceau.trim();
				final int egal = partie.indexOf('=');
				if (masque.length() > 0) {
					masque.append("; ");
				}
				if (masque.length() == 0 && egal > 0) {
					masque.append(partie, 0, egal).append("=***");
				} else {
					masque.append(partie);
				}
			}
			return masque.toString();
		}
		// Authorization values are replaced entirely, scheme included.
		if (nomMinuscule.equals("authorization") || nomMinuscule.equals("proxy-authorization")) {
			return "***";
		}
		return valeur;
	}

	/** Lit le corps borné d'une réponse d'erreur, vide si la lecture échoue. */
	private static byte[] lireCorpsErreur(final HttpURLConnection connexion) {
		// getErrorStream gives null when there is no error body, which is reported as an empty
		// array.
		final InputStream flux = connexion.getErrorStream();
		if (flux == null) {
			return new byte[0];
		}
		// A failed read yields an empty array, and the stream is closed in every case.
		try {
			return lire(flux, TAILLE_MAX_CORPS_LU);
		} catch (final IOException e) {
			return new byte[0];
		} finally {
			try {
				flux.close();
			} catch (final IOException fermeture) {
				// non propagé
			}
		}
	}

	/**
	 * A negative cap means no limit. With a cap of 16384 and full 8192-byte reads, two chunks fill
	 * the buffer exactly; the third read writes zero bytes and stops, so the result never exceeds
	 * the cap.
	 */
	static byte[] lire(final InputStream flux, final int tailleMax) throws IOException {
		final ByteArrayOutputStream contenu = new ByteArrayOutputStream();
		final byte[] tampon = new byte[8192];
		int lus;
		while ((lus = flux.read(tampon)) != -1) {
			if (tailleMax >= 0 && contenu.size() + lus > tailleMax) {
				contenu.write(tampon, 0, tailleMax - contenu.size());
				break;
			}
			contenu.write(tampon, 0, lus);
		}
		return contenu.toByteArray();
	}

	/**
	 * Extrait la référence d'incident d'une réponse : en-tête {@code X-Deny-ID} /
	 * {@code X-Block-ID} d'abord, puis mention du corps (FR « Identifiant de la
	 * requête », EN « Request ID », etc.).
	 */
	public static String extraireReference(final Map<String, List<String>> entetes, final byte[] corps,
			final String typeContenu) {
		// Headers take precedence over the body; the first non-blank value found in the map's
		// iteration order is returned trimmed.
		if (entetes != null) {
			for (final Map.Entry<String, List<String>> entete : entetes.entrySet()) {
				if (entete.getKey() == null || entete.getValue() == null) {
					continue;
				}
				for (final String nom : EN_TETES_REFERENCE) {
					if (nom.equalsIgnoreCase(entete.getKey())) {
						for (final String valeur : entete.getValue()) {
							if (valeur != null && !valeur.trim().isEmpty()) {
								return valeur.trim();
							}
						}
					}
				}
			}
		}
		if (corps == null || corps.length == 0) {
			return null;
		}
		// The body is decoded with its declared charset, and only the first match is used.
		final Matcher reference = REFERENCE_DANS_CORPS.matcher(decoder(corps, typeContenu));
		return reference.find() ? reference.group(1) : null;
	}

	/**
	 * Indique qu'un corps reçu commence comme une page HTML plutôt que comme la
	 * réponse de l'API.
	 */
	public static boolean estPageHtml(final byte[] corps, final String typeContenu) {
		if (corps == null || corps.length == 0) {
			return false;
		}
		// Only the first 2048 bytes are decoded; a character split at that boundary only affects
		// the end of the text, not the prefix being tested.
		final byte[] entete = corps.length > 2048 ? Arrays.copyOf(corps, 2048) : corps;
		String debut = decoder(entete, typeContenu);
		// The pattern is anchored at the start, and \s does not match U+FEFF, so a leading
		// byte-order mark would otherwise hide the tag.
		if (debut.startsWith("\uFEFF")) {
			debut = debut.substring(1);
		}
		// For example, "  <!-- x --><html lang=fr>" matches, while "<htmlx>" does not, because the
		// tag name must be followed by whitespace or ">".
		return DEBUT_HTML.matcher(debut).find();
	}

	/** Décode un corps selon le {@code charset} déclaré, UTF-8 par défaut. */
	static String decoder(final byte[] contenu, final String typeContenu) {
		String jeuCaracteres = "UTF-8";
		if (typeContenu != null) {
			// If several charset parameters appear, the last one wins; quotes are removed, so
			// charset="ISO-8859-1" gives ISO-8859-1.
			for (final String parametre : typeContenu.split(";")) {
				final String valeur = parametre.trim();
				if (valeur.toLowerCase().startsWith("charset=")) {
					jeuCaracteres = valeur.substring("charset=".length()).replace("\"", "").trim();
				}
			}
		}
		// An unsupported charset name falls back to the platform default encoding.
		try {
			return new String(contenu, jeuCaracteres);
		} catch (final UnsupportedEncodingException e) {
			return new String(contenu);
		}
	}
}
