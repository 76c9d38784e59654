package fr.ralvitia.signature.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Cette classe permet d'envoyer des requêtes HTTP sous forme de formulaire multipart et de lire et valider les
 * réponses du serveur.
 *
 */
public class HttpRequest {

    //
    // _____________ Attributs
    //

    /**
     * Fin d'une ligne du formulaire, à 0x0D 0x0A
     */
    private static final String LIGNE = "\r\n";

    /**
     * Tirets encadrant le séparateur, à 0x2D 0x2D.
     */
    private static final String TIRETS = "--";

    /**
     * Guillemet fermant le nom du fichier.
     */
    private static final String FIN_FICHIER = "\"";

    /**
     * Séparateur des parties du formulaire.
     */
    private static final String BOUNDARY = "---------------------------7d22bb3b890472";

    /**
     * Entête d'une partie du formulaire.
     */
    private static final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=\"";

    /**
     * Méthode à utiliser dans les appels.
     */
    private static final String METHOD_POST = "POST", METHOD_GET = "GET";

    /**
     * Canal de communication avec le serveur.
     */
    private HttpURLConnection connection;

    /**
     * Contenu de la requête.
     */
    private OutputStream outputStream;

    /**
     * URL de la requête (traces d'erreur).
     */
    private final String adresse;

    /**
     * Verbe HTTP de la requete.
     */
    private final String methode;

    /**
     * Instant d'initialisation de la requete (calcul de la durée).
     */
    private final long debut;

    /**
     * Contenu de la réponse du serveur, dès qu'il est lu et validé.
     */
    private byte[] reponse;

    //
    // _____________ Methodes
    //

    /**
     * Le constructeur d'initialisation de la requete HTTP.
     *
     * @param url
     * 	URL du service à interroger.
     * @param modePost
     * 	Détermine la méthode de l'URL (GET ou POST).
     * @throws Exception
     */
    public HttpRequest(final URL url, final boolean modePost) throws Exception {
	// (traces d'erreur réseau)
	this.debut = System.currentTimeMillis();
	// Set before connecting, so the error raised when the connection fails can still report the
	// method and URL.
	this.adresse = url.toString();
	this.methode = modePost ? METHOD_POST : METHOD_GET;

	try {
	    // Under a security manager, the connection is opened with this class's own permissions
	    // rather than those of its callers.
	    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
		@Override
		public Object run() throws Exception {
		    connection = (HttpURLConnection)url.openConnection();

		    // (envoi de données si mode POST)
		    if (modePost) {
			connection.setRequestMethod(METHOD_POST);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(true);
			connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			connection.addRequestProperty("Connection", "Keep-Alive");
			connection.addRequestProperty("Cache-Control", "no-cache");
			// In POST mode this opens the connection. In GET mode outputStream stays null, so the
			// ajouter and envoyer methods require a POST request.
			outputStream = connection.getOutputStream();
		    }

		    return null;
		}
	    });
	} catch (PrivilegedActionException e) {
	    // (échec technique à la connexion)
	    Exception cause = e.getException();
	    // Network failures become a logged ErreurEchange. Other exceptions are rethrown unchanged.
	    if (cause instanceof IOException) {
		throw JournalEchange.erreurReseau(methode, adresse, duree(), cause, HttpRequest.class);
	    } else {
		throw cause;
	    }
	}
    }

    /**
     * Ajoute un fichier à envoyer dans la requête POST.
     *
     * @param nom
     * 	Nom à associer au fichier dans le paquet.
     * @param fichier
     * 	Fichier à ajouter à la requête HTTP.
     * @throws IOException
     */
    public void ajouterFichier(String nom, File fichier) throws IOException {
	// The whole file is held in memory. The int cast limits the size to what an array can hold.
	byte[] contenu = new byte[(int)fichier.length()];
	try (InputStream inputStream = new FileInputStream(fichier)) {
	    inputStream.read(contenu, 0, contenu.length);
	    ajouterFichier(nom, fichier.getName(), contenu);
	}
    }

    /**
     * Ajoute un fichier à envoyer dans la requête POST.
     *
     * @param nom
     * 	Nom à associer au fichier dans le paquet.
     * @param nomFichier
     * 	Nom du fichier.
     * @param contenu
     * 	Charge utile du fichier.
     * @throws IOException
     */
    public void ajouterFichier(String nom, String nomFichier, byte[] contenu) throws IOException {
	// Neither the metadata nor the content ends with CRLF. The next part's leading CRLF, or the
	// closing delimiter, terminates the content.
	preparerMetadonneesFichier(nom, nomFichier);
	outputStream.write(contenu);
    }

    /**
     * Prépare les informations relatives au fichier (dans l'entête du formulaire).
     *
     * @param nom
     * 	Nom du champ du formulaire.
     * @param nomFichier
     * 	Nom du fichier.
     * @throws IOException
     */
    private void preparerMetadonneesFichier(String nom, String nomFichier) throws IOException {
	// Each part opens with CRLF, "--" and the boundary, then CRLF. It continues with the header
	// line and then an empty line (two CRLF) before the data.
	outputStream.write(LIGNE.getBytes());
	outputStream.write(TIRETS.getBytes());
	outputStream.write(BOUNDARY.getBytes());
	outputStream.write(LIGNE.getBytes());
	outputStream.write((CONTENT_DISPOSITION + nom + "\"").getBytes());
	outputStream.write(("; filename=\"" + nomFichier + FIN_FICHIER).getBytes());
	outputStream.write(LIGNE.getBytes());
	outputStream.write(LIGNE.getBytes());
    }

    /**
     * Ajoute un contenu dans la requête POST.
     *
     * @param nom
     * 	Nom à associer au contenu dans le paquet.
     * @param valeur
     * 	Valeur du contenu de la requête HTTP.
     * @throws IOException
     */
    public void ajouterContenu(String nom, String valeur) throws IOException {
	// (entête de la partie du formulaire)
	outputStream.write(LIGNE.getBytes());
	outputStream.write(TIRETS.getBytes());
	outputStream.write(BOUNDARY.getBytes());
	outputStream.write(LIGNE.getBytes());
	outputStream.write((CONTENT_DISPOSITION + nom + "\"").getBytes());
	outputStream.write(LIGNE.getBytes());
	outputStream.write(LIGNE.getBytes());
	// The text is encoded with the platform default charset. valeur must not be null.
	outputStream.write(valeur.getBytes());
    }

    public void ajouterContenu(String nom, Integer valeur) throws IOException {
	// A null Integer is sent as an empty value.
	ajouterContenu(nom, (valeur != null) ? String.valueOf(valeur) : "");
    }

    /**
     * Finalise le remplissage du formulaire, envoie la requête dans le canal de communication et obtient la réponse
     * du serveur.
     *
     * @return Le flux de la réponse du serveur.
     * @throws IOException
     */
    public InputStream envoyer() throws IOException {
	try {
	    // (fin de « formulaire »)
	    outputStream.write(LIGNE.getBytes());
	    outputStream.write(TIRETS.getBytes());
	    outputStream.write(BOUNDARY.getBytes());
	    outputStream.write(TIRETS.getBytes());

	    // (envoi du formulaire)
	    outputStream.flush();
	    // The body is complete only after close. The response is read only after that.
	    outputStream.close();
	} catch (IOException e) {
	    throw JournalEchange.erreurReseau(methode, adresse, duree(), e, HttpRequest.class);
	}

	return getInputStream();
    }

    /**
     * Cloture la connexion HTTP.
     *
     */
    public void deconnecter() {
	// (fin de connexion HTTPURLConnection)
	connection.disconnect();
    }

    /**
     * Retourne le contenu du flux de la réponse du serveur.
     *
     * @return Le flux de la réponse du serveur.
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
	// The response is read once and cached. Each call returns a fresh stream over the same bytes.
	if (reponse == null) {
	    reponse = lireReponse();
	}
	return new ByteArrayInputStream(reponse);
    }

    /**
     * Lit la réponse du serveur et la valide : seules les réponses HTTP 2xx portant un contenu exploitable sont
     * acceptées (jamais de page HTML prise pour des données).
     *
     * @return Contenu intégral de la réponse du serveur.
     * @throws IOException
     */
    private byte[] lireReponse() throws IOException {
	// (réception de la réponse)
	InputStream flux;
	try {
	    // HttpURLConnection throws here for error statuses (400 and above). The connection is
	    // passed on so its error details can be logged.
	    flux = connection.getInputStream();
	} catch (IOException e) {
	    // (le serveur a répondu par un statut d'erreur : détail utile au diagnostic)
	    throw JournalEchange.echec(connection, methode, adresse, duree(), e, HttpRequest.class);
	}

	int status;
	byte[] corps;
	try {
	    status = connection.getResponseCode();
	    // The status and the body are read together, so a connection cut during the read becomes a
	    // network error.
	    corps = JournalEchange.lire(flux, -1);
	} catch (IOException e) {
	    // (le flux s'est coupé en cours de lecture)
	    throw JournalEchange.erreurReseau(methode, adresse, duree(), e, HttpRequest.class);
	} finally {
	    try {
		flux.close();
	    } catch (IOException e) {
		// (fermeture au mieux)
	    }
	}

	// Only 2xx is accepted. Other statuses that reach this point, such as an unfollowed redirect,
	// are treated as HTTP errors.
	if (status >= 200 && status < 300) {
	    if (JournalEchange.estPageHtml(corps, connection.getContentType())) {
		// (le serveur a servi une page d'erreur à la place des données)
		throw JournalEchange.reponseNonConforme(ErreurEchange.HTTP_200_INVALIDE, connection, methode, adresse, status,
			duree(), corps, "page HTML recue a la place des donnees attendues", HttpRequest.class);
	    }

	    // (les étapes de validation et de dépôt doivent répondre par des données)
	    EtapeEchange etape = EtapeEchange.deduire(adresse);
	    // An empty body is tolerated for other steps but rejected for validation and deposit,
	    // which must return data.
	    if (corps.length == 0 && (etape == EtapeEchange.VALIDATION || etape == EtapeEchange.DEPOT)) {
		throw JournalEchange.reponseNonConforme(ErreurEchange.HTTP_200_VIDE, connection, methode, adresse, status,
			duree(), corps, null, HttpRequest.class);
	    }

	    return corps;
	} else {
	    // (le serveur a répondu par un code d'erreur HTTP)
	    throw JournalEchange.erreurHttp(connection, methode, adresse, status, duree(), null, HttpRequest.class);
	}
    }

    /**
     * @return Durée écoulée depuis la création de la requête (en ms).
     */
    private long duree() {
	// In milliseconds since the constructor, so it includes the time taken to connect.
	return System.currentTimeMillis() - debut;
    }

    /**
     * @return La connexion HTTP.
     */
    public HttpURLConnection getConnection() {
	return connection;
    }
}
