/*
 * Lets the user pick one or more files, or a directory, in a Swing chooser, then either queues the
 * picked files for signing or sends their paths to the server. One of the `initialiser` methods or
 * `initialiserRepertoire` must run before `initialiserGui`, because they set the extensions,
 * multi-selection and directory mode that the dialog uses. `init` sets the encoding that
 * `isNomFichierCompatibleISO` and `normalizeNomFichier` rely on. A file whose name that encoding
 * cannot represent must be renamed on disk through `proposerRenommageFichier`, and files on a
 * network location are refused when blocking is requested. The last folder used is kept in a
 * static field shared by all instances and is also saved in user `Preferences`.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.commun.util.EmplacementFichier;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.client.commun.util.TriSelecteurFichiers;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectionFichierApplet extends AbstractClientApplet {

	private static final String ISO_8859_1_ENCODING = "ISO-8859-1";
	private static final String NOM_LOGGER = "SelectionFichierApplet";
	/**
	 * Parameter names read through `getParameterAvecMessage`.
	 */
	protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT ="methodeJavascriptFinTraitement";
	protected static final String PARAM_ENCODAGE_PLATEFORME ="encodagePlateforme";
	protected static final  String LAST_USED_FOLDER = "";

	static {
		// Runs once when the class loads, so the logger name is set before any instance logs.
		LoggerFactory.setNomLogger(NOM_LOGGER);
	}

	private static final long serialVersionUID = 8055764070885780200L;
	JFileChooser fileChooser = null;
	JFileChooser fileChooserRepertoire = null;
	/**
	 * Static, so every instance in the JVM shares it; when it is non-null it overrides the
	 * chooser's starting folder, including the one restored from preferences.
	 */
	private static String cheminRepertoire = null;
	/**
	 * Null in directory mode; an empty set means no filter is installed.
	 */
	private Set<String> extensions;
	private String identifiant;
	private boolean repertoire;
	private boolean bloquerFichiersReseau;
	private boolean fichierMultiple;
	private String encodagePlateforme;
	/**
	 * Receives the files picked when `signatureRequise` is "true"; this class only appends to it.
	 */
	protected List<File> fichiersEnAttentes = new ArrayList<File>();
	protected String methodeJavascriptFinTraitement;


	public SelectionFichierApplet(JSONObject jsonObject) {
		super(jsonObject);
	}

	public void init() {
		super.init();
		LogManager.getInstance().afficherMessageInfo("Chargement de l'applet",
				this.getClass());

		encodagePlateforme = getParameterAvecMessage(PARAM_ENCODAGE_PLATEFORME);
		// A blank value or an unsupported or illegal charset name falls back to ISO-8859-1, so the name
		// checks below always have an encoding to work with.
		if(encodagePlateforme != null && encodagePlateforme.trim().length() != 0 ) {
			Charset charset = null;
			try {
				// `forName` throws for an illegal or unsupported name; the catch turns that into
				// null so the fallback below applies.
				charset = Charset.forName(encodagePlateforme);
			}catch(UnsupportedCharsetException | IllegalCharsetNameException unsupportedCharsetException){
				charset = null;
			}
			if ( charset == null ) {
				LogManager.getInstance().afficherMessageInfo("L'encodage '" + encodagePlateforme + "' est invalide, l'encodage ISO_8859_1 sera utilisé" , this.getClass());
				encodagePlateforme = ISO_8859_1_ENCODING;
			}
		}
		else {
			encodagePlateforme = ISO_8859_1_ENCODING;
		}

		setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));

		// A Java version that is too old only produces an error dialog; `init` carries on
		// regardless.
		boolean javaVersionOk = Util.verifierJavaVersion(16);
		if(!javaVersionOk){
			JOptionPane.showMessageDialog(FenetrePorteuse.parent(), I18nUtil.get("ERROR_JAVA_VERSION") , I18nUtil.get("ERREUR"),
					JOptionPane.ERROR_MESSAGE);
		}
		LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", this.getClass());
	}

	/**
	 * Opens the chooser once and handles either the approved selection or the cancel, then sets
	 * `termine` unless the cancel path exits the JVM.
	 */
	protected void initialiserGui() throws Throwable {
		LogManager.getInstance().afficherMessageInfo(
				"Initialisation du selectionneur de fichiers...", this.getClass());

		// Read on every call, so the parameter can change between calls.
		bloquerFichiersReseau = EmplacementFichier.blocageDemande(getParameterAvecMessage(EmplacementFichier.PARAM_BLOQUER_FICHIERS_RESEAU));
		LogManager.getInstance().afficherMessageInfo("Blocage des fichiers sur un emplacement reseau : " + (bloquerFichiersReseau ? "actif" : "inactif"), this.getClass());


		JFileChooser currentfileChooser = null;
		// The node is keyed by the runtime class name, so a subclass stores its last folder
		// separately.
		Preferences prefs = Preferences.userRoot().node(this.getClass().getName());

		// Both choosers are created lazily and reused on later calls. The file chooser starts in
		// the saved preference folder, or in the working directory if none is saved.
		if (repertoire) {
			if (fileChooserRepertoire == null) {
				fileChooserRepertoire = new SelectionRepertoire();
			}
			currentfileChooser = fileChooserRepertoire;
		} else {
			if (fileChooser == null) {
				fileChooser = new JFileChooser(prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath()));
			}
			currentfileChooser = fileChooser;
		}
		if (cheminRepertoire != null) {
			File repertoireDepart = new File(cheminRepertoire);
			currentfileChooser.setCurrentDirectory(repertoireDepart);
		}

		currentfileChooser.setMultiSelectionEnabled(fichierMultiple);


		// The description is the `Arrays.toString` of the set, e.g. {pdf, xml} gives "[pdf, xml]";
		// the order follows `HashSet` iteration.
		if(extensions != null && !extensions.isEmpty()) {
			String[] extensionsFiltre = extensions.toArray(new String[extensions.size()]);
			ExtensionFileFilter filter = new ExtensionFileFilter(
					Arrays.toString(extensionsFiltre), extensionsFiltre);
			currentfileChooser.setFileFilter(filter);
		}
		TriSelecteurFichiers.trierParDateDecroissante(currentfileChooser);
		if (currentfileChooser.showOpenDialog(FenetrePorteuse.parent()) == JFileChooser.APPROVE_OPTION) {
			String signatureRequise =  getParameterAvecMessage("signatureRequise");

			// Lowercased so that "TRUE" or "True" also match the comparisons with "true" and
			// "false" below.
			signatureRequise = signatureRequise.toLowerCase();
			LogManager.getInstance().afficherMessageInfo( "  ------ isSignatureRequis : " + signatureRequise , this.getClass());
			if(fichierMultiple){
				LogManager.getInstance().afficherMessageInfo( "  ------  Cas multi fichier :  " + fichierMultiple , this.getClass());
				File[] fichiers = currentfileChooser.getSelectedFiles();
				// The folder of the first selected file is remembered for the next dialog and the
				// preference.
				cheminRepertoire = fichiers != null && fichiers.length > 0 ? fichiers[0].getParent() : null;
				List<String> cheminsFichiers = new ArrayList<String>();
				List<File> fichiersReseau = new ArrayList<File>();
				String separatorFiles = getParameterAvecMessage("separatorFiles");
				LogManager.getInstance().afficherMessageInfo("  ------  Nombre de fichiers séléctionnés :  "+fichiers.length, this.getClass());

				for (int i = 0; i < fichiers.length; i++) {
					File fichier = fichiers[i];
					// Network files are collected for one grouped dialog; local files that no
					// longer exist are skipped without any message.
					if (estSurEmplacementReseau(fichier)) {
						fichiersReseau.add(fichier);
					} else if (fichier.exists()) {
						if ( !isNomFichierCompatibleISO(fichier.getName()) ) {
							String nomFichierOriginal = fichier.getName();
							LogManager.getInstance().afficherMessageInfo( "Le nom du fichier '" + nomFichierOriginal + "' est incompatible avec ISO_8859_1" , this.getClass());
							// A null return means the user cancelled the rename, and the file is
							// then dropped.
							fichier = this.proposerRenommageFichier(fichier);
							if (fichier != null) {
								LogManager.getInstance().afficherMessageInfo( "Le fichier '" + nomFichierOriginal + "' a été renommé en '" + fichier.getName() + "'" , this.getClass());
							}
						}
						if(fichier != null){
							if(signatureRequise.equals("true")) {
								LogManager.getInstance().afficherMessageInfo( "Ajout du fichier : " + fichier.toString() , this.getClass()); 
								fichiersEnAttentes.add(fichier);
							}else {
								cheminsFichiers.add(fichier.getAbsolutePath());
							}
						}
					}
				}
				signalerFichiersReseau(fichiersReseau);
				// Any value other than "true" collects paths, but the call happens only for
				// "false". It fires when some path was kept, or when nothing was refused. E.g.
				// three files with two on the network sends the one local path, while two files
				// both on the network send nothing. The size is always 0 here.
				if(signatureRequise.equals("false") && (!cheminsFichiers.isEmpty() || fichiersReseau.isEmpty())) {
					// Joins with the `separatorFiles` parameter, e.g. ";" with /a/x.pdf and
					// /b/y.pdf gives "/a/x.pdf;/b/y.pdf".
					StringBuilder cheminsConcatenes = new StringBuilder();
					for (String chemin : cheminsFichiers) {
						if(cheminsConcatenes.length() > 0) {
							cheminsConcatenes.append(separatorFiles);
						}
						cheminsConcatenes.append(chemin);
					}
					this.appellerMethodeJavascript(methodeJavascriptRenvoiResultat, identifiant, cheminsConcatenes.toString(),  0L);
				}
			}
			else{
				// For a file, its parent folder is remembered; in directory mode the selection is
				// itself the folder to remember.
				cheminRepertoire =  currentfileChooser.getSelectedFile().isFile() ?  currentfileChooser.getSelectedFile().getParent()  :   currentfileChooser.getSelectedFile().getAbsolutePath();
				File fichier = currentfileChooser.getSelectedFile();
				// A refused file gets its own dialog and becomes null, so nothing is queued or
				// sent. This branch does not check `exists`.
				if (estSurEmplacementReseau(fichier)) {
					signalerFichiersReseau(Collections.singletonList(fichier));
					fichier = null;
				}else if ( !isNomFichierCompatibleISO(currentfileChooser.getSelectedFile().getName()) ) {
					String nomFichierOriginal = fichier.getName();
					LogManager.getInstance().afficherMessageInfo("Le nom du fichier '" + nomFichierOriginal + "' est incompatible avec ISO_8859_1" , this.getClass());
					fichier = this.proposerRenommageFichier(fichier);
					if (fichier != null) {
						LogManager.getInstance().afficherMessageInfo("Le fichier '" + nomFichierOriginal + "' a été renommé en '" + fichier.getName() + "'" , this.getClass());
					}
				}
				if (fichier != null ) {
					if(signatureRequise.equals("true")) {
						LogManager.getInstance().afficherMessageInfo( "Ajout du fichier : " + fichier.toString() , this.getClass()); 
						fichiersEnAttentes.add(fichier);
					}else {
						// Unlike the multi-file case, this sends the real length of the file.
						this.appellerMethodeJavascript(methodeJavascriptRenvoiResultat, identifiant, fichier.getAbsolutePath(),fichier.length());

					}
				}
			}

			// Stored only after an approved selection, so cancelling keeps the previous folder.
			prefs.put(LAST_USED_FOLDER, cheminRepertoire);
		} else {
			LogManager.getInstance().afficherMessageInfo("Selection annulee par l'utilisateur", this.getClass());
			// `Boolean.valueOf` is true only for "true" in any case, so a null or other value ends
			// the JVM. When a signature is required, the method just marks the work as finished.
			if(!Boolean.valueOf(getParameterAvecMessage("signatureRequise"))){
				LogManager.getInstance().afficherMessageInfo("---------------------  Fin Traitement  ---------------------", this.getClass());
				System.exit(0);
			}
		}

		termine = true;
	}

	/**
	 * Returns true only when blocking is on and `EmplacementFichier` gives a reason, which is
	 * logged with the path.
	 */
	private boolean estSurEmplacementReseau(final File fichier) {
		if (!bloquerFichiersReseau) {
			return false;
		}
		String raison = EmplacementFichier.raisonEmplacementReseau(fichier);
		if (raison != null) {
			LogManager.getInstance().afficherMessageWarning("Fichier refuse (" + raison + ") : " + fichier.getPath(), this.getClass());
			return true;
		}
		return false;
	}

	/**
	 * Does nothing for an empty list; otherwise it shows one error dialog listing every refused
	 * file.
	 */
	private void signalerFichiersReseau(final List<File> fichiersReseau) {
		if (!fichiersReseau.isEmpty()) {
			JOptionPane.showMessageDialog(
					FenetrePorteuse.parent(),
					EmplacementFichier.message(fichiersReseau),
					I18nUtil.get("INFORMATION_MESSAGE_ERREUR"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Renames the file on disk in its own folder and returns the new `File`, or null if the user
	 * cancels. It prompts again until a name is both valid and applied.
	 */
	private File proposerRenommageFichier(File fichier) {

		boolean nouveauNomFichierValide = false;
		File nouveauFichier = null;
		String nouveauNomFichier = null;
		String messageErreur = null;

		// The suggested name is the current one with the characters that cannot be encoded
		// replaced and the ends trimmed.
		nouveauNomFichier = (String) JOptionPane.showInputDialog(FenetrePorteuse.parent(), "Le nom du fichier '" + fichier.getName() + "' est incompatible. Veuillez le renommer.", "Nom de fichier incompatible", JOptionPane.ERROR_MESSAGE, null, null, this.normalizeNomFichier(fichier.getName()));
		if ( nouveauNomFichier == null ) {
			return null;
		}
		while ( !nouveauNomFichierValide ) {
			// Keeps the file in its parent folder; only the name changes.
			nouveauFichier = new File(fichier.getParentFile().getPath() + File.separator + nouveauNomFichier);
			messageErreur = null;
			if ( nouveauNomFichier == null ) {
				return null;
			}
			// A blank name, or one that still cannot be encoded, is rejected before any rename is
			// tried.
			if ( nouveauNomFichier.trim().length() <= 0 || !this.isNomFichierCompatibleISO(nouveauNomFichier) ) {
				nouveauNomFichierValide = false;
				messageErreur = "Le nouveau nom de fichier '" + nouveauNomFichier + "' est invalide";

			}
			else if ( fichier.renameTo(nouveauFichier) ) {
				nouveauNomFichierValide = true;
			}
			else {
				nouveauNomFichierValide = false;
				messageErreur = "Impossible de renommer le fichier par le nom '" + nouveauNomFichier + "'";
			}

			if ( nouveauNomFichierValide ) {
				return nouveauFichier;
			}
			else {
				// Re-prompts with the rejected name prefilled; Cancel gives null, which the check
				// at the top of the loop returns.
				nouveauNomFichier = (String) JOptionPane.showInputDialog(FenetrePorteuse.parent(), messageErreur, "Nouveau nom de fichier invalide", JOptionPane.ERROR_MESSAGE, null, null, nouveauNomFichier);
			}
		}

		return null;
	}

	/**
	 * Packs the result and the `token` and `hashToken` parameters into JSON for `appellerSrv`. A
	 * JSON error is only logged, and no call is made.
	 */
	protected void appellerServeur(String methodeJavascript, String identifiant, String cheminFichiers, long taille) {

		LogManager.getInstance().afficherMessageInfo(" ------------  Debut appellerServeur ---------------", this.getClass());
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascript);
			jsonObject.put("identifiant", identifiant);
			jsonObject.put("cheminFichier", cheminFichiers);
			jsonObject.put("taille", taille);
			jsonObject.put("token", getParameterAvecMessage("token"));
			jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));

			appellerSrv(true, jsonObject);
		} catch (JSONException e) {
			LogManager.getInstance().afficherMessageInfo("Une Erreur est survenue lors de la creation du jsonObject",this.getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e,this.getClass());
		}
		LogManager.getInstance().afficherMessageInfo(" ------------  Fin appellerServeur ---------------", this.getClass());
	}

	protected void appellerMethodeJavascript(String methodeJavascript, String identifiant, String cheminFichiers, long taille) {
		// A null method name sends nothing.
		if ( methodeJavascript != null ) {
			appellerServeur(methodeJavascript, identifiant, cheminFichiers,taille);
			return;
		}
	}

	/**
	 * Switches to file mode. Duplicate extensions collapse in the set, and a null array leaves it
	 * empty, which means no filter.
	 */
	public void initialiser(String id, boolean fichierMultiple,
			String... extensions) {
		identifiant = id;
		this.extensions = new HashSet<String>();
		if (extensions != null) {
			for (String extension : extensions) {
				this.extensions.add(extension);
			}
		}
		repertoire = false;
		this.fichierMultiple = fichierMultiple;
	}

	public void initialiser(String id, String... extension) {
		// Single-selection shortcut.
		initialiser(id, false, extension);
	}

	/**
	 * Directory mode drops the filter and leaves `fichierMultiple` as it was.
	 */
	public void initialiserRepertoire(String id) {
		identifiant = id;
		extensions = null;
		repertoire = true;
	}

	public String getIdentifiant() {
		return identifiant;
	}

	public Set<String> getExtensions() {
		return extensions;
	}

	public boolean isNomFichierCompatibleISO(final String fileName) {
		// Depends on `init` having set `encodagePlateforme`. With ISO-8859-1, "résumé.pdf" passes
		// but "文件.pdf" fails.
		return Charset.forName(encodagePlateforme).newEncoder().canEncode(fileName);
	}

	public String normalizeNomFichier(final String filename) {
		// Characters that cannot be encoded are replaced by the bytes of a space, and the ends are
		// trimmed afterwards. With ISO-8859-1, "€rapport.pdf" becomes " rapport.pdf" and then
		// "rapport.pdf".
		CharsetEncoder cs =
			Charset.forName(encodagePlateforme).newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE)
			.replaceWith(" ".getBytes());
		try {
			return new String(cs.encode(CharBuffer.wrap(filename)).array(), cs.charset()).trim();
		}
		catch (CharacterCodingException e) {
			// Null leaves the rename prompt with no suggested name.
			return null;
		}
	}




	/**
	 * Stores the name read by `init` from `PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT`.
	 */
	public void setMethodeJavascriptFinTraitement(
			String methodeJavascriptFinTraitement) {
		this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
	}


}
