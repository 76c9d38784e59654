package fr.ralvitia.signature.client;

import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.gui.browser.SelectionRepertoire;
import fr.ralvitia.signature.gui.browser.ui.ExtensionFileFilter;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applet pour la selection de fichier et pour la signature des fichiers.
 */
public class SelectionFichierApplet extends AbstractClientApplet {

	/**
	 * Fallback used when the encodagePlateforme parameter names a charset this runtime does not
	 * support.
	 */
	private static final String ISO_8859_1_ENCODING = "ISO-8859-1";

	private static final String NOM_LOGGER = "SelectionFichierApplet";

	protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT = "methodeJavascriptFinTraitement";

	protected static final String PARAM_ENCODAGE_PLATEFORME = "encodagePlateforme";

	protected static final String LAST_USED_FOLDER = "";

	/** Serial version. */
	private static final long serialVersionUID = 8055764070885780200L;

	/** Permet la selection de fichiers. */
	JFileChooser fileChooser = null;

	/** Permet la selection de fichiers et repertoire. */
	JFileChooser fileChooserRepertoire = null;

	/** Memorisation du repertoire du dernier fichier selectionne. */
	private static String cheminRepertoire;

	/**
	 * Liste d'extension autorisee pour le selection du fichier.
	 */
	private Set<String> extensions;

	/**
	 * Identifiant du champ fichier concerne par la selection.
	 */
	private String identifiant;

	/**
	 * Boolean permettant de savoir si repertoire ou fichier.
	 */
	private boolean repertoire;

	private boolean fichierMultiple;

	/**
	 * encodage de la plateforme pour le controle de compatibilité de l'encodage
	 * des noms de fichiers.
	 */
	private String encodagePlateforme;

	/**
	 * List des fichiers en attentes de signature
	 */
	protected List<File> fichiersEnAttentes = new ArrayList<File>();

	/**
	 * Methode appelee a la fin du traitement sur la plateforme.
	 */
	protected String methodeJavascriptFinTraitement;

	static {
		// Runs once at class load, so the logger name is set before any instance logs.
		LoggerFactory.setNomLogger(NOM_LOGGER);
		// Static: the last folder is shared by every instance in the same class loader and
		// outlives each selection.
		cheminRepertoire = null;
	}

	/**
	 * Constructeur.
	 *
	 * @param jsonObject
	 */
	public SelectionFichierApplet(final JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Initialisation de l'applet.
	 */
	@Override
	public void init() {
		super.init();
		LogManager.getInstance().afficherMessageInfo("Chargement de l'applet", getClass());

		// The name is checked once here because isNomFichierCompatibleISO and normalizeNomFichier
		// look it up with Charset.forName on every call. An unsupported name would make each of
		// those calls throw.
		encodagePlateforme = getParameterAvecMessage(PARAM_ENCODAGE_PLATEFORME);
		// Si l'encodage de la plateforme n'est pas renseigne
		if (encodagePlateforme == null || encodagePlateforme.trim().length() == 0) {
			// ISO-8859-1 par defaut
			encodagePlateforme = "ISO-8859-1";
		}
		else {
			// on vérifie que l'encodage de la plateforme est bien valide
			Charset charset = null;
			try {
				charset = Charset.forName(encodagePlateforme);
			}
			catch (UnsupportedCharsetException e) {
				// si #charset reste à null, l'encodage est invalide (car l'API ne
				// propose pas de fonction booleene de vérification)
				charset = null;
			}
			// si encodage trouvé invalide alors encodage par default sinon encodage de
			// la plateforme
			if (charset == null) {
				LogManager.getInstance().afficherMessageInfo(
						"L'encodage '" + encodagePlateforme +
								"' est invalide, l'encodage ISO_8859_1 sera utilisé", getClass());
				encodagePlateforme = ISO_8859_1_ENCODING;
			}
		}

		// chargement de la méthode javascript a appeler à la fin du traitement sur la plateforme
		setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));

		// Affiche une erreur si la version installe de java n'est pas compatible
		boolean javaVersionOk = Util.verifierJavaVersion(16);
		// Only warns: init carries on and the applet still loads on an older runtime.
		if (javaVersionOk == false) {
			JOptionPane.showMessageDialog(null, I18nUtil.get("ERROR_JAVA_VERSION"), I18nUtil.get("ERREUR"),
					JOptionPane.ERROR_MESSAGE);
		}

		LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------",
				getClass());
	}

	/**
	 * Permet de construire le selecteur de fichiers.
	 *
	 */
	@Override
	protected void initialiserGui() throws Throwable {
		LogManager.getInstance().afficherMessageInfo("Initialisation du selectionneur de fichiers...", getClass());

		JFileChooser currentfileChooser = null;
		// Per-user preference node keyed by the concrete class name, so subclasses keep separate
		// last-used folders.
		Preferences prefs = Preferences.userRoot().node(this.getClass().getName());

		// Choosers are created once and reused on later calls, keeping their own state between
		// selections.
		if (repertoire == true) {
			if (fileChooserRepertoire == null) {
				fileChooserRepertoire = new SelectionRepertoire();
			}
			currentfileChooser = fileChooserRepertoire;
		}
		else {
			if (fileChooser == null) {
				fileChooser = new JFileChooser(prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath()));
			}
			currentfileChooser = fileChooser;

		}
		// The folder remembered from the previous selection overrides the starting folder the
		// chooser was built with.
		if (cheminRepertoire != null) {
			File repertoireDepart = new File(cheminRepertoire);
			currentfileChooser.setCurrentDirectory(repertoireDepart);
		}
		// Set on every call because the reused chooser may have been switched between single and
		// multiple selection.
		currentfileChooser.setMultiSelectionEnabled(fichierMultiple);

		if (extensions != null && !extensions.isEmpty()) {
			String[] extensionsFiltre = extensions.toArray(new String[extensions.size()]);
			// The filter description is the bracketed list, e.g. {"pdf","xml"} gives "[pdf, xml]"
			// in HashSet order. No filter is set for a null or empty set.
			ExtensionFileFilter filter = new ExtensionFileFilter(Arrays.toString(extensionsFiltre), extensionsFiltre);
			currentfileChooser.setFileFilter(filter);
		}

		if (currentfileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			String signatureRequise = getParameterAvecMessage("signatureRequise");
			signatureRequise = signatureRequise.toLowerCase();
			LogManager.getInstance().afficherMessageInfo(
					"  ------ isSignatureRequis : " + signatureRequise, getClass());
			// Only "true" queues files for signature and only "false" sends paths back. Any other
			// value does neither.
			if (fichierMultiple) { // Cas ou nous avons la possibilite de choisir
				// plusieurs fichiers
				LogManager.getInstance().afficherMessageInfo(
						"  ------  Cas multi fichier :  " + fichierMultiple, getClass());

				File[] fichiers = currentfileChooser.getSelectedFiles();
				// memorisation du repertoire parent du premier fichier selectionne
				cheminRepertoire = (fichiers != null && fichiers.length > 0) ? fichiers[0].getParent() : null;
				String AbsolutePath = "";
				String separatorFiles = getParameterAvecMessage("separatorFiles");
				LogManager.getInstance().afficherMessageInfo(
						"  ------  Nombre de fichiers séléctionnés :  " + fichiers.length, getClass());
				for (int i = 0; i < fichiers.length; i++) {
					File fichier = fichiers[i];
					// Files that no longer exist are skipped silently.
					if (fichier.exists()) {
						// vérification de la compatibilité de l'encodage du nom du fichier
						if (!isNomFichierCompatibleISO(fichier.getName())) {
							String nomFichierOriginal = fichier.getName();
							LogManager.getInstance().afficherMessageInfo(
									"Le nom du fichier '" + nomFichierOriginal +
											"' est incompatible avec ISO_8859_1", getClass());
							// Null means the user cancelled the rename, and the file is then left
							// out.
							fichier = proposerRenommageFichier(fichier);
							if (fichier != null) {
								LogManager.getInstance().afficherMessageInfo(
										"Le fichier '" + nomFichierOriginal +
												"' a été renommé en '" + fichier.getName() + "'", getClass());
							}
						}

						if (fichier != null) {
							if (signatureRequise.equals("true")) {
								LogManager.getInstance().afficherMessageInfo("Ajout du fichier : " + fichier.toString(), getClass());
								fichiersEnAttentes.add(fichier);
							}
							else {
								// Paths are joined with the separator parameter, e.g. "/a/x.pdf"
								// and "/a/y.pdf" with ";" give "/a/x.pdf;/a/y.pdf".
								AbsolutePath += fichier.getAbsolutePath();
								if (i < fichiers.length - 1) {
									AbsolutePath += separatorFiles;
								}
							}
						}
					}
				}
				if (signatureRequise.equals("false")) {
					// In the multi-file case the size sent is always 0.
					appellerMethodeJavascript(methodeJavascriptRenvoiResultat, identifiant, AbsolutePath, 0);
				}
			}
			else { // Cas d'un seul fichier a selectionner.
				// Si c'est fichier en prend la valeur du repertoire parent
				// sinon return le chemin du repertoire
				cheminRepertoire = currentfileChooser.getSelectedFile().isFile() ? currentfileChooser.getSelectedFile().getParent() : currentfileChooser.getSelectedFile().getAbsolutePath();
				File fichier = currentfileChooser.getSelectedFile();
				if (!isNomFichierCompatibleISO(currentfileChooser.getSelectedFile().getName())) {
					String nomFichierOriginal = fichier.getName();
					LogManager.getInstance().afficherMessageInfo(
							"Le nom du fichier '" + nomFichierOriginal +
									"' est incompatible avec ISO_8859_1", getClass());
					fichier = proposerRenommageFichier(fichier);
					if (fichier != null) {
						LogManager.getInstance().afficherMessageInfo(
								"Le fichier '" + nomFichierOriginal +
										"' a été renommé en '" + fichier.getName() + "'", getClass());
					}
				}
				if (fichier != null) {
					if (signatureRequise.equals("true")) {
						LogManager.getInstance().afficherMessageInfo(
								"Ajout du fichier : " + fichier.toString(), getClass());
						fichiersEnAttentes.add(fichier);
					}
					else {
						// Only this single-file path sends a real size.
						appellerMethodeJavascript(methodeJavascriptRenvoiResultat, identifiant, fichier.getAbsolutePath(), fichier.length());
					}
				}
			}
			prefs.put(LAST_USED_FOLDER, cheminRepertoire);
		}
		// Set whether the dialog was approved or cancelled.
		termine = true;
	}

	/**
	 * Returns the renamed file, or null if the user cancels either dialog. Keeps asking until a
	 * non-blank name the platform encoding can represent is applied by renameTo. The first
	 * suggestion is the normalized name.
	 */
	private File proposerRenommageFichier(File fichier) {
		// ouverture popup
		String nouveauNomFichier = null;

		// proposition de renommage avec le nom du fichier normalise
		nouveauNomFichier = (String) JOptionPane.showInputDialog(null, "Le nom du fichier '" +
				fichier.getName() + "' est incompatible. Veuillez le renommer.",
				"Nom de fichier incompatible",
				JOptionPane.ERROR_MESSAGE,
				null, null,
				normalizeNomFichier(fichier.getName()));

		// si l'utilisateur annule alors abandon de l'intégration du fichier
		if (nouveauNomFichier == null) {
			return null;
		}

		boolean nouveauNomFichierValide = false;
		while (!nouveauNomFichierValide) {

			File nouveauFicher = new File(fichier.getParentFile().getPath() + File.separator + nouveauNomFichier);
			String messageErreur = null;

			// The retry dialog at the bottom of the loop returns null on cancel.
			if (nouveauNomFichier == null) {
				// abandon du renommage du fichier
				return null;
			}
			// vérification de la saisie
			else if (nouveauNomFichier.trim().length() > 0 && isNomFichierCompatibleISO(nouveauNomFichier)) {
				// The file is renamed on disk in the same folder. If renameTo fails, the user is
				// asked again with the rejected name prefilled.
				if (fichier.renameTo(nouveauFicher)) {
					nouveauNomFichierValide = true;
				}
				else {
					// echec du renommage
					nouveauNomFichierValide = false;
					messageErreur = "Impossible de renommer le fichier par le nom '" + nouveauNomFichier + "'";
				}
			}
			else {
				// champ vide ou nom incompatible
				nouveauNomFichierValide = false;
				messageErreur = "Le nouveau nom de fichier '" + nouveauNomFichier + "' est invalide";
			}
			if (nouveauNomFichierValide) {
				return nouveauFicher;
			}
			else {
				// on remontre la popup d'erreur
				nouveauNomFichier = (String) JOptionPane.showInputDialog(null,
						messageErreur,
						"Nouveau nom de fichier invalide",
						JOptionPane.ERROR_MESSAGE,
						null, null,
						nouveauNomFichier);
			}
		}
		return null;
	}

	/**
	 * Driver pour appeler le serveur.
	 *
	 * @param methodeJavascript
	 * @param identifiant
	 * @param cheminFichiers
	 * @param taille
	 */
	protected void appellerServeur(final String methodeJavascript, final String identifiant,
			final String cheminFichiers, final long taille) {
		// A JSONException is only logged, and the server is then not called.
		LogManager.getInstance().afficherMessageInfo(" ------------  Debut appellerServeur ---------------", getClass());
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascript);
			jsonObject.put("identifiant", identifiant);
			jsonObject.put("cheminFichier", cheminFichiers);
			jsonObject.put("taille", taille);
			jsonObject.put("token", getParameterAvecMessage("token"));
			jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));

			appellerSrv(true, jsonObject);

		}
		catch (JSONException e) {
			LogManager.getInstance().afficherMessageInfo(
					"Une Erreur est survenue lors de la creation du jsonObject", getClass());
			e.printStackTrace();
		}
		LogManager.getInstance().afficherMessageInfo(" ------------  Fin appellerServeur ---------------", getClass());

	}

	/**
	 * Transmet le resultat de la selection au serveur si une methode javascript est definie.
	 *
	 * @param methodeJavascript
	 * @param identifiant
	 */
	protected void appellerMethodeJavascript(final String methodeJavascript, final String identifiant,
			final String cheminFichiers, final long taille) {

		// With no JavaScript method name, nothing is sent.
		if (methodeJavascript != null) {
			appellerServeur(methodeJavascript, identifiant, cheminFichiers, taille);
		}

	}

	/**
	 * Permet d'initialiser l'applet.
	 *
	 * @param identifiant
	 */
	public void initialiser(final String identifiant, final boolean fichierMultiple,
			final String... extensions) {
		// Each call replaces the whole extension set. Duplicates collapse, and a null array gives
		// an empty set, which means no filter.
		this.identifiant = identifiant;
		this.extensions = new HashSet<String>();
		if (extensions != null) {
			for (String extension : extensions) {
				this.extensions.add(extension);
			}
		}
		this.repertoire = false;
		this.fichierMultiple = fichierMultiple;

	}

	/**
	 * Permet d'initialiser l'applet.
	 *
	 * @param identifiant
	 */
	public void initialiser(final String identifiant,final String... extensions) {
		initialiser( identifiant, false, extensions);
	}

	/**
	 * Permet d'initialiser l'applet pour la selection de repertoire.
	 *
	 * @param identifiant
	 */
	public void initialiserRepertoire(final String identifiant) {
		this.identifiant = identifiant;
		this.extensions = null;
		// fichierMultiple keeps whatever the last initialiser call set.
		this.repertoire = true;
	}

	/**
	 * Retourne l'identifiant du fichier utilise pour la selection
	 *
	 * @return id unique du champ fichier dans le formulaire
	 */
	public String getIdentifiant() {
		return identifiant;
	}

	/**
	 * Retourne la liste des extensions possible pour la selection du fichier
	 *
	 * @return liste des extensions possibes
	 */
	public Set<String> getExtensions() {
		// Returns the live set, not a copy, or null after initialiserRepertoire.
		return extensions;
	}

	/**
	 * Vérification si le nom du fichier peut être réprésenté dans l'encodage de la plateforme
	 *
	 * @param fileName nom du fichier à vérifier
	 * @return <code>true</code> si le nom du fichier peut être encodé dans l'encodage de la plateforme, <code>false</code> sinon
	 */
	public boolean isNomFichierCompatibleISO(final String fileName) {
		return Charset.forName(encodagePlateforme).newEncoder().canEncode(fileName);
	}

	/**
	 * Nettoie le nom de fichier pour le rendre compatible avec l'encodage de la plateforme.
	 *
	 * @param filename le nom de fichier à encoder pour l'encodage de la plateforme
	 * @return <code>null</code> si le nom de fichier ne peut pas être encodé, <code>filename</code> encodé pour l'encodage de la plateforme sinon
	 */
	public String normalizeNomFichier(final String filename) {
		// Characters the encoding cannot map are replaced by a space. The result is trimmed, e.g.
		// "a€.pdf" under ISO-8859-1 gives "a .pdf", and "€a.pdf" gives "a.pdf".
		CharsetEncoder cs = Charset.forName(encodagePlateforme).newEncoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE)
				.replaceWith(" ".getBytes());

		try {
			ByteBuffer encodedByteBuffer = cs.encode(CharBuffer.wrap(filename));
			String encodedFileName = new String(encodedByteBuffer.array());
			return encodedFileName.trim();
		}
		catch (CharacterCodingException e) {
			return null;
		}
	}

	/**
	 * @param methodeJavascriptFinTraitement the methodeJavascriptFinTraitement to set
	 */
	public void setMethodeJavascriptFinTraitement(String methodeJavascriptFinTraitement) {
		this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
	}



}
