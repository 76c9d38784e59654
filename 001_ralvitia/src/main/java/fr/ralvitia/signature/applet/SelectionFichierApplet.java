/*
 * Opens a file or directory chooser and remembers the last directory used. Each chosen name is
 * checked against a configurable charset, and the user is asked to rename any file whose name
 * can't be encoded. Each kept file is then reported to a JavaScript result method. init reads the
 * charset and the end-of-processing method from applet parameters. initialiser or
 * initialiserRepertoire set the mode, identifier and extension filter, and initialiserGui then
 * shows the dialog with them. Every approved dialog ends with a call to the end-of-processing
 * method.
 */
package fr.ralvitia.signature.applet;

import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.gui.browser.SelectionRepertoire;
import fr.ralvitia.signature.gui.browser.ui.ExtensionFileFilter;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;

import java.io.File;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Applet qui permet à l'utilisateur de sélectionner un ou plusieurs fichiers et répertoires.
 */
public class SelectionFichierApplet extends AbstractApplet {

	private static final String ISO_8859_1_ENCODING = "ISO-8859-1";

	private static final String NOM_LOGGER = "SelectionFichierApplet";

	protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT = "methodeJavascriptFinTraitement";

	protected static final String PARAM_ENCODAGE_PLATEFORME = "encodagePlateforme";

	private static final long serialVersionUID = 8055764070885780200L;

	JFileChooser fileChooser = null;

	JFileChooser fileChooserRepertoire = null;

	/**
	 * Static, so every instance in the same class loader shares the last directory, and the next
	 * dialog reopens it. It stays null until a first selection is approved.
	 */
	private static String cheminRepertoire = null;

	private Set<String> extensions;

	private String identifiant;

	private boolean repertoire;

	private boolean fichierMultiple;

	/**
	 * Charset used to test and normalise file names. init ensures it is a name Charset.forName
	 * accepts, falling back to ISO-8859-1.
	 */
	private String encodagePlateforme;

	protected String methodeJavascriptFinTraitement;

	static {
		LoggerFactory.setNomLogger(NOM_LOGGER);
	}

	public void init() {

		super.init();

		LogManager.getInstance().afficherMessageInfo("Chargement de l'applet", getClass());

		encodagePlateforme = getParameterAvecMessage(PARAM_ENCODAGE_PLATEFORME);

		// A missing or blank parameter selects ISO-8859-1. Otherwise the name is kept only if the
		// JVM knows it: 'UTF-8' is kept, while an unknown name falls back to ISO-8859-1 with a log
		// line.
		if (encodagePlateforme == null || encodagePlateforme.trim().length() == 0) {
			encodagePlateforme = ISO_8859_1_ENCODING;
		}
		else {
			Charset charset = null;

			try {
				charset = Charset.forName(encodagePlateforme);
			}
			catch (IllegalCharsetNameException | UnsupportedCharsetException unsupportedCharsetException) {
				charset = null;
			}

			if (charset == null) {
				LogManager.getInstance().afficherMessageInfo(
						"L'encodage '" + encodagePlateforme + "' est invalide, l'encodage ISO_8859_1 sera utilisé",
						getClass());

				encodagePlateforme = ISO_8859_1_ENCODING;

			}
		}

		setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));

		// A failed check only shows an error dialog, and initialisation carries on.
		boolean javaVersionOk = Util.verifierJavaVersion(16);

		if (!javaVersionOk) {
			JOptionPane.showMessageDialog(null, I18nUtil.get("ERROR_JAVA_VERSION"), I18nUtil.get("ERREUR"),
					JOptionPane.ERROR_MESSAGE);
		}

		LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());

	}

	@Override
	protected void initialiserGui() throws Throwable {

		LogManager.getInstance().afficherMessageInfo("Initialisation du selectionneur de fichiers...", getClass());

		JFileChooser currentfileChooser = null;

		// Choosers are created on first use and then reused, so each mode keeps its own chooser
		// state between calls.
		if (repertoire) {

			if (fileChooserRepertoire == null) {
				fileChooserRepertoire = new SelectionRepertoire();
			}

			currentfileChooser = fileChooserRepertoire;

		}

		else {

			if (fileChooser == null) {
				fileChooser = new JFileChooser();
			}

			currentfileChooser = fileChooser;
		}

		File repertoireDepart = null;

		if (cheminRepertoire != null) {

			repertoireDepart = new File(cheminRepertoire);

			currentfileChooser.setCurrentDirectory(repertoireDepart);

		}

		currentfileChooser.setMultiSelectionEnabled(fichierMultiple);

		if (extensions != null && !extensions.isEmpty()) {

			// The filter description is the array text, so a set holding only pdf gives '[pdf]'.
			// With several extensions, their order follows the HashSet.
			String[] extensionsFiltre = extensions.toArray(new String[extensions.size()]);

			// Ajout du filtere
			ExtensionFileFilter filter = new ExtensionFileFilter(Arrays.toString(extensionsFiltre), extensionsFiltre);

			currentfileChooser.setFileFilter(filter);

		}

		// When the dialog is cancelled, nothing is sent, not even the end-of-processing call.
		if (currentfileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

			if (fichierMultiple) {

				File[] fichiers = currentfileChooser.getSelectedFiles();

				// The first selected file's parent becomes the next starting directory.
				cheminRepertoire = fichiers != null && fichiers.length > 0 ? fichiers[0].getParent() : null;

				for (int i = 0; i < fichiers.length; i++) {

					File fichier = fichiers[i];

					// Files that no longer exist are skipped without any message.
					if (fichier.exists()) {

						if (!isNomFichierCompatibleISO(fichier.getName())) {

							String nomFichierOriginal = fichier.getName();

							LogManager.getInstance().afficherMessageInfo(
									"Le nom du fichier '" + nomFichierOriginal + "' est incompatible avec ISO_8859_1",
									getClass());

							// Returns null when the user cancels the rename, which drops this file
							// from the results.
							fichier = proposerRenommageFichier(fichier);

							if (fichier != null) {
								LogManager.getInstance().afficherMessageInfo(
										"Le fichier '" + nomFichierOriginal + "' a été renommé en '" + fichier.getName()
												+ "'", getClass());
							}

						}

						if (fichier != null) {

							appellerMethodeJavascript(methodeJavascriptRenvoiResultat, identifiant, fichier.getAbsolutePath(),
									fichier.length());

						}

					}
				}
			}

			else {
				// A selected file stores its parent as the next starting directory, while a
				// selected directory stores its own path.
				cheminRepertoire = currentfileChooser.getSelectedFile().isFile() ? currentfileChooser.getSelectedFile()
						.getParent() : currentfileChooser.getSelectedFile().getAbsolutePath();

				File fichier = currentfileChooser.getSelectedFile();

				if (!isNomFichierCompatibleISO(currentfileChooser.getSelectedFile().getName())) {

					String nomFichierOriginal = fichier.getName();

					LogManager.getInstance().afficherMessageInfo(
							"Le nom du fichier '" + nomFichierOriginal + "' est incompatible avec ISO_8859_1",
							getClass());

					fichier = proposerRenommageFichier(fichier);

					if (fichier != null) {
						LogManager.getInstance().afficherMessageInfo(
								"Le fichier '" + nomFichierOriginal + "' a été renommé en '" + fichier.getName() + "'",
								getClass());
					}

				}

				if (fichier != null) {
					appellerMethodeJavascript(methodeJavascriptRenvoiResultat, identifiant, fichier.getAbsolutePath(),
							fichier.length());
				}

			}

			appellerMethodeJavascript(methodeJavascriptFinTraitement);

		}

	}

	/**
	 * Asks for a new name, pre-filled with normalizeNomFichier's suggestion, and renames the file
	 * within its own directory. It returns the renamed File, or null once the user cancels either
	 * the first prompt or a retry prompt. A name is accepted only if it is not blank, can be
	 * encoded in encodagePlateforme, and renameTo succeeds. Otherwise the user is prompted again,
	 * with an error message and the rejected name pre-filled.
	 */
	private File proposerRenommageFichier(File fichier) {

		String nouveauNomFichier = null;

		nouveauNomFichier = (String) JOptionPane.showInputDialog(null, "Le nom du fichier '" + fichier.getName()
				+ "' est incompatible. Veuillez le renommer.", "Nom de fichier incompatible", JOptionPane.ERROR_MESSAGE,
				null, null, normalizeNomFichier(fichier.getName()));

		if (nouveauNomFichier == null) {

			return null;

		}

		boolean nouveauNomFichierValide = false;

		while (!nouveauNomFichierValide) {

			File nouveauFichier = new File(fichier.getParentFile().getPath() + File.separator + nouveauNomFichier);

			String messageErreur = null;

			// Reached after a retry prompt has been cancelled.
			if (nouveauNomFichier == null) {

				return null;

			}

			else if (nouveauNomFichier.trim().length() > 0 && isNomFichierCompatibleISO(nouveauNomFichier)) {

				// renameTo reports failure by returning false rather than throwing, and the user
				// is then asked again.
				if (fichier.renameTo(nouveauFichier)) {

					nouveauNomFichierValide = true;

				}

				else {

					nouveauNomFichierValide = false;

					messageErreur = "Impossible de renommer le fichier par le nom '" + nouveauNomFichier + "'";

				}
			}

			else {

				nouveauNomFichierValide = false;

				messageErreur = "Le nouveau nom de fichier '" + nouveauNomFichier + "' est invalide";

			}

			if (nouveauNomFichierValide) {

				return nouveauFichier;

			}

			else {

				nouveauNomFichier = (String) JOptionPane.showInputDialog(null, messageErreur,
						"Nouveau nom de fichier invalide", JOptionPane.ERROR_MESSAGE, null, null, nouveauNomFichier);

			}

		}

		return null;

	}

	/**
	 * Does nothing when no method name was configured. The size is passed boxed as the third
	 * argument.
	 */
	protected void appellerMethodeJavascript(String methodeJavascript, String identifiant, String cheminFichiers, long taille) {

		if (methodeJavascript != null) {

			appellerMethodeJs(methodeJavascript, true, new Object[] { identifiant, cheminFichiers, taille });
		}

	}

	/**
	 * Replaces any previous extension set, so duplicates collapse. A null array leaves an empty
	 * set, which disables the filter. This method always switches to file mode.
	 */
	public void initialiser(String identifiant, boolean fichierMultiple, String... extensions) {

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

	public void initialiser(String identifiant, String... extensions) {
		initialiser(identifiant, false, extensions);
	}

	public void initialiserRepertoire(String identifiant) {

		this.identifiant = identifiant;

		// No filter applies in directory mode, and fichierMultiple keeps whatever value it had
		// before.
		this.extensions = null;

		this.repertoire = true;

	}

	/**
	 * @return the identifiant
	 */
	public String getIdentifiant() {
		return this.identifiant;
	}

	/**
	 * @return the extensions
	 */
	public Set<String> getExtensions() {
		// Returns the field itself, so changes made by the caller affect the next dialog's filter.
		return this.extensions;
	}

	/**
	 * Permet de vérifier si un nom de fichier est compatible avec l'encodage de la plateforme
	 * 
	 * @param fileName
	 * @return true si le nom peut être encodé avec l'encodage de la plateforme
	 */
	public boolean isNomFichierCompatibleISO(String fileName) {
		// Tests the whole name against encodagePlateforme, whatever it is set to. It needs init to
		// have run, because a null charset name makes forName throw.
		return Charset.forName(encodagePlateforme).newEncoder().canEncode(fileName);
	}

	public String normalizeNomFichier(String filename) {
		// Unencodable or malformed characters are replaced rather than rejected, using the
		// default-charset bytes of a single space, and the result is trimmed. For example, with
		// encodagePlateforme set to US-ASCII, 'café.pdf' becomes 'caf .pdf'. An encoding error
		// returns null.
		CharsetEncoder cs = Charset.forName(encodagePlateforme).newEncoder()
				.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
				.replaceWith(" ".getBytes());

		try {
			return new String(cs.encode(CharBuffer.wrap(filename)).array(), cs.charset()).trim();
		}
		catch (CharacterCodingException e) {
			return null;
		}
	}

	public void setMethodeJavascriptFinTraitement(String methodeJavascriptFinTraitement) {
		this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
	}
}
