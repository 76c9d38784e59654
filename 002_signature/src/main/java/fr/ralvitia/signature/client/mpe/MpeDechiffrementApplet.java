/*
 * Rebuilds a Base64-encoded reply-announcement XML as a new one whose block entries carry the
 * ClefIV values from dechiffrerClefs, or saves its blocks to disk, and passes the result to
 * appelerServeurNodeJs. A public initialiser method stores the mode, phase and Base64 input, and
 * ajouterIdEnveloppe may then narrow which envelopes are kept. initialiserGui decodes and parses
 * that input, groups file blocks by envelope, and hands control to onSelection, directly or
 * through certificate selection. onSelection walks every envelope, file and block, drives a
 * progress bar and builds the outgoing XML, then clears the mode fields in its finally block, so
 * each further run needs a fresh initialiser call.
 */
package fr.ralvitia.signature.client.mpe;

import fr.ralvitia.signature.client.AbstractCertificatApplet;
import fr.ralvitia.signature.client.MessageErreurEchange;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.client.commun.util.JaxbReponsesAnnonceUtilClient;
import fr.ralvitia.signature.client.commun.util.TailleFichier;
import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.client.processor.StandardChiffrementProcessorClient;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonce;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType;
import fr.ralvitia.signature.xml.annonce.ReponsesAnnonce;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.CertificatDechiffrementIntrouvableException;
import fr.ralvitia.signature.commun.exception.execution.DechiffrementExecutionException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.chiffrement.ClefIV;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.JaxbReponsesAnnonceUtil;
import fr.ralvitia.signature.gui.barreprogression.BarreDeProgression;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.util.AffichageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class MpeDechiffrementApplet extends AbstractCertificatApplet {
	private static final long serialVersionUID = 1L;

	private static final String NOM_LOGGER = "MpeDechiffrementApplet";

	static {
		// Runs once when the class loads, before any instance logs, so every message from this
		// applet uses this logger name.
		LoggerFactory.setNomLogger(NOM_LOGGER);
	}

	public MpeDechiffrementApplet(JSONObject templateMPE) {
		super(templateMPE);
	}

	/**
	 * EnLigne recovers ClefIV values inside this applet; Mixte splits the work into a download
	 * phase and a decrypt-and-send phase chosen by TypePhase.
	 */
	private enum TypeDechiffrement {EnLigne, Mixte}

	private enum TypePhase {Telecharger, DechiffrerEtEnvoyer}

	private TypeDechiffrement typeDechiffrement;
	/**
	 * Replaced by an empty set on each initialiser call, so ajouterIdEnveloppe must be called
	 * afterwards for its ids to count.
	 */
	private Set<Integer> idEnveloppes = new HashSet<Integer>();
	private TypePhase typePhase;
	private String cheminRepertoireTelechargement;

	/**
	 * Holds the Base64 text set by initialiser until initialiserGui overwrites it with the decoded
	 * XML; the finally block of onSelection sets it to null.
	 */
	private String reponseAnnonceXML;
	private String trigrammeOrganisme;
	private StandardChiffrementProcessorClient dechiffrementProcessor;

	/**
	 * Filled by initialiserGui and emptied by onSelection, so the map only holds data between
	 * those two calls.
	 */
	private Map<Integer, List<JaxbReponsesAnnonceUtilClient.FichierBloc>> fichiersParEnveloppe;

	private BarreDeProgression barreDeProgression;
	/**
	 * True only while the body of onSelection runs; reset in its finally block even when
	 * processing fails.
	 */
	private boolean traitementEnCours;

	@Override
	public void init() {
		super.init();
		appellerMethodeJavascript(methodeJavascriptFinAttente);
		LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());
	}

	protected void initialiserGui() throws Throwable {
		try {
			LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramétres", getClass());
			// Requires a prior initialiser call, otherwise the field is null. The Base64 is
			// decoded to bytes read as ISO-8859-1, the same charset passed to the parser on the
			// next line, so each byte maps to exactly one character.
			reponseAnnonceXML = new String(Base64.decode(reponseAnnonceXML.getBytes()), StandardCharsets.ISO_8859_1);
			final ReponsesAnnonce reponsesAnnonce = JaxbReponsesAnnonceUtilClient.getReponsesAnnonceClient(reponseAnnonceXML, "ISO-8859-1");
			LogManager.getInstance().afficherMessageInfo("Extraction des blocs à traiter en limitant aux enveloppes ayant comme identifiants : " + Arrays.toString(idEnveloppes.toArray(new Integer[idEnveloppes.size()])), getClass());
			// An empty id set is passed as null rather than as an empty filter.
			fichiersParEnveloppe = JaxbReponsesAnnonceUtilClient.extraireFichierBlocChiffrementsClient(reponsesAnnonce, idEnveloppes.isEmpty() ? null : idEnveloppes);
			if (fichiersParEnveloppe == null || fichiersParEnveloppe.isEmpty()) {
				throw new ParametrageException("Aucun bloc à déchiffrer n'a été détecté depuis la liste se trouvant dans le fichier reponse annonce xml");
			}
			// Only a PKCS12 provider outside the download phase goes through certificate
			// selection; every other case calls onSelection at once with a null key pair. The
			// download phase never calls dechiffrerClefs, so it needs no key.
			if (provider == TypeProvider.PKCS12 && typePhase != TypePhase.Telecharger) {
				selectionnerCertificat();
			} else {
				KeyPair pair = null;
				onSelection(pair);
			}
		} catch (ParametrageException e) {
			LogManager.getInstance().afficherMessageInfo(e.getMessage(), getClass());
			JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(),
					I18nUtil.get("INFORMATION_MESSAGE_ALERTE"), JOptionPane.WARNING_MESSAGE);
			lireLogs(getClass());
			System.exit(0);
		} catch (ExecutionException e) {
			LogManager.getInstance().afficherMessageInfo(e.getMessage(), getClass());
			JOptionPane.showMessageDialog(FenetrePorteuse.parent(), MessageErreurEchange.pour(e, e.getMessage()),
					I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
			lireLogs(getClass());
			System.exit(0);
		}
	}

	@Override
	protected void onSelection(KeyPair keyPair) throws ExecutionException {
		dechiffrementProcessor = new StandardChiffrementProcessorClient(provider, keyPair);
		try {
			traitementEnCours = true;
			int indexFichier = 1;
			// Counts files across all envelopes first, because the progress bar and the "Fichier
			// n/total" label need the total before the loop starts.
			int nombreTotalFichiers = 0;
			for (List<JaxbReponsesAnnonceUtilClient.FichierBloc> fichiers : fichiersParEnveloppe.values()) {
				nombreTotalFichiers += fichiers.size();
			}
			barreDeProgression = new BarreDeProgression("Barre de progression", nombreTotalFichiers);
			// Created lazily on the first file, so one reply document gathers every envelope of
			// this run.
			ReponseAnnonce reponseAnnonce = null;

			for (Integer idEnveloppe : fichiersParEnveloppe.keySet()) {
				LogManager.getInstance().afficherMessageInfo("  -  Traitement de l'enveloppe ayant comme identifiant : " + idEnveloppe, getClass());
				// Reset per envelope; the first file of each envelope creates its Enveloppe entry
				// and later files of the same envelope are added to it.
				ReponseAnnonceType.Enveloppes.Enveloppe enveloppe = null;
				for (JaxbReponsesAnnonceUtilClient.FichierBloc fichierBloc : fichiersParEnveloppe.get(idEnveloppe)) {
					LogManager.getInstance().afficherMessageInfo("  -  Traitement du fichier composé de " + fichierBloc.getBlocsClient().size() + " blocs à déchiffré ", getClass());
					final String messageTraitementFichier = getMessageBarreProgressionFichier(fichierBloc, indexFichier, nombreTotalFichiers);
					barreDeProgression.setMessageProgressionTraitementFichier(messageTraitementFichier);

					// True for EnLigne, and for Mixte only in the Telecharger phase. In the
					// DechiffrerEtEnvoyer phase the block body is skipped, so each file entry is
					// written with its block count but without block entries.
					final boolean modeTelecharger = typeDechiffrement == TypeDechiffrement.EnLigne || typePhase == TypePhase.Telecharger;
					if (reponseAnnonce == null) {
						reponseAnnonce = JaxbReponsesAnnonceUtilClient.creerReponseAnnonceClient();
					}
					if (enveloppe == null) {
						enveloppe = JaxbReponsesAnnonceUtilClient.creerEnveloppeClient(idEnveloppe, fichierBloc.getTypeEnveloppe(), fichierBloc.getNumeroLot(),
								true, true, "ATR");
						reponseAnnonce.getEnveloppes().getEnveloppe().add(enveloppe);
					}
					final int nombreBlocs = fichierBloc.getBlocsClient().size();
					if (typeDechiffrement == TypeDechiffrement.EnLigne) {
						barreDeProgression.initialiserFichier(true, true, true, false, false, nombreBlocs);
					} else {
						if (typePhase == TypePhase.Telecharger) {
							barreDeProgression.initialiserFichier(false, true, false, false, false, nombreBlocs);
						} else {
							barreDeProgression.initialiserFichier(true, false, true, false, false, nombreBlocs);
						}
					}
					final boolean modeDechiffrerEtEnvoyer = typeDechiffrement == TypeDechiffrement.Mixte && typePhase == TypePhase.DechiffrerEtEnvoyer;
					ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichierEnv = JaxbReponsesAnnonceUtilClient.creerFichierClient(fichierBloc.getIdFichier(), fichierBloc.getNomFichier(),
							Long.valueOf(fichierBloc.getTaille()).intValue(),
							nombreBlocs);
					enveloppe.getFichier().add(fichierEnv);
					int indexBloc = 1;
					for (JaxbReponsesAnnonceUtilClient.FichierBloc.Bloc bloc : fichierBloc.getBlocsClient()) {
						// A block id, when present, wins over its number and also names the file
						// written in the download phase.
						final String idBloc = bloc.getId() != null ? bloc.getId().toString() : bloc.getNumero().toString();
						final String messageAvancementTraitementBloc = "Bloc " + indexBloc + "/" + nombreBlocs + " - ";
						LogManager.getInstance().afficherMessageInfo("Bloc " + indexBloc + "/" + nombreBlocs, getClass());
						if (modeTelecharger) {
							LogManager.getInstance().afficherMessageInfo("Traitement du bloc ayant comme id : " + idBloc + ". Ce bloc est-il chiffré : " + bloc.isChiffre(), getClass());
							barreDeProgression.setMessageProgressionGlobale(messageAvancementTraitementBloc + "Traitement en cours");
							String contenuBlocTelechargementEnBase64 = bloc.getData();
							byte[] contenuBloc = Base64.decode(contenuBlocTelechargementEnBase64);
							barreDeProgression.incrementerProgressionGlobale();
							// Only encrypted blocks produce a BlocChiffrement entry, marked false
							// and carrying the ClefIV from dechiffrerClefs; plain blocks are
							// passed over.
							if (typeDechiffrement == TypeDechiffrement.EnLigne) {
								if (bloc.isChiffre()) {
									LogManager.getInstance().afficherMessageInfo("Déchiffrement du bloc ayant comme id : " + idBloc, getClass());
									barreDeProgression.setMessageProgressionGlobale(messageAvancementTraitementBloc + I18nUtil.get("DECHIFFREMENT_EN_COURS"));
									ClefIV clefIv = dechiffrementProcessor.dechiffrerClefs(contenuBloc);
									barreDeProgression.incrementerProgressionGlobale();
									ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement = JaxbReponsesAnnonceUtilClient.creerBlocChiffrementClient(false,
											Integer.valueOf(Long.valueOf(bloc.getTailleChiffre()).intValue()), indexBloc, idBloc, clefIv);
									fichierEnv.getBlocsChiffrement().getBlocChiffrement().add(blocChiffrement);
									LogManager.getInstance().afficherMessageInfo("Bloc chiffrement " + indexBloc + " est créé. ", getClass());
								}
								barreDeProgression.incrementerProgressionGlobale();
							} else if (typePhase == TypePhase.Telecharger) {
								// The Base64 text is written as is, not the decoded bytes, into a
								// file named after the block id under the download directory.
								File repertoire = new File(cheminRepertoireTelechargement);
								final File fichierPart = new File(repertoire, idBloc);
								// Runs before the write so that an id such as "../x" never creates
								// a file outside the download directory.
								verifierFichierDansRepertoire(repertoire, fichierPart);
								FileUtils.writeStringToFile(fichierPart, contenuBlocTelechargementEnBase64);
								LogManager.getInstance().afficherMessageInfo("Ecriture du bloc en base 64 téléchargé : " + fichierPart.getAbsolutePath(), getClass());
							}
						}
						indexBloc++;
					}
					indexBloc = 1;
					indexFichier++;
					// The bar's global progress restarts for each file, while indexFichier keeps
					// counting across envelopes.
					barreDeProgression.reinitialiserProgressionGlobale();
				}

				if (typePhase != TypePhase.Telecharger) {
				}
			}

			fichiersParEnveloppe.clear();

			// This local shadows the field of the same name; the field itself is only cleared in
			// the finally block.
			String reponseAnnonceXML = JAXBService.instance().getAsString(reponseAnnonce, ReponsesAnnonce.class.getPackage().getName(), "ISO-8859-1");
			LogManager.getInstance().afficherMessageInfo("Reponse Annonce XML creee", getClass());
			String reponseAnnonceXMLEnBase64 = Base64.encodeBytes(reponseAnnonceXML.getBytes(StandardCharsets.ISO_8859_1));
			JSONObject jsonObject = new JSONObject();
			LogManager.getInstance().afficherMessageInfo(" ------------------------   methodeJavascriptRenvoiResultat : ------------------------  : " + methodeJavascriptRenvoiResultat, getClass());
			jsonObject.put("xmlBase64", reponseAnnonceXMLEnBase64);
			jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascriptRenvoiResultat);
			jsonObject.put("token", getParameterAvecMessage("token"));
			appelerServeurNodeJs(jsonObject);
		} catch (CertificatDechiffrementIntrouvableException e) {
			throw e;
		} catch (ExecutionException e) {
			throw e;
		} catch (Exception e) {
			appellerMethodeJavascript(methodeJavascriptRenvoiResultat, new String[]{Boolean.FALSE.toString()});
			throw new DechiffrementExecutionException("Erreur lors du déchiffrement" + e.getMessage(), e);
		} finally {
			traitementEnCours = false;
			typeDechiffrement = null;
			typePhase = null;
			fichiersParEnveloppe.clear();
			reponseAnnonceXML = null;
			barreDeProgression.dispose();
			appellerMethodeJavascript(methodeJavascriptFinAttente);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before checking.
	 * It climbs the parents of the file one by one and returns at the first one equal to the
	 * directory. For download directory /d, block "7" resolves under /d and passes, while "../7"
	 * resolves to /7, whose parent chain (only /) never meets /d, so it throws.
	 */
	private static void verifierFichierDansRepertoire(File repertoire, File fichier) throws IOException {
		final File base = repertoire.getCanonicalFile();
		for (File parent = fichier.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.equals(base)) {
				return;
			}
		}
		throw new IOException("Le fichier " + fichier.getPath() + " est en dehors du répertoire de téléchargement");
	}

	/**
	 * Builds a label such as "Fichier 2/5 - <envelope and lot> : name (size)", with the size
	 * formatted by TailleFichier.
	 */
	private String getMessageBarreProgressionFichier(JaxbReponsesAnnonceUtil.FichierBloc fichierBloc, int numeroFichierEnCours, int nombreTotalFichiers) {
		return "Fichier " + numeroFichierEnCours + "/" + nombreTotalFichiers + " - " + AffichageUtil.getMessageTypeEnveloppeEtNumeroLot(fichierBloc) + " : " + fichierBloc.getNomFichier() + " (" + TailleFichier.formater(fichierBloc.getTaille()) + ")";
	}

	public void initialiserEnLigne(String reponseAnnonceXMLEnBase64, String trigrammeOrganisme) {
		initialiser(TypeDechiffrement.EnLigne, null, reponseAnnonceXMLEnBase64, trigrammeOrganisme);
	}

	/**
	 * The download directory is stored after initialiser and is not reset there, so it stays set
	 * for later runs; the server URL argument is not read.
	 */
	public void initialiserMixtePhaseTelecharger(String reponseAnnonceXMLEnBase64, String trigrammeOrganisme, String urlServeurTelechargement, String cheminRepertoireTelechargement) {
		initialiser(TypeDechiffrement.Mixte, TypePhase.Telecharger, reponseAnnonceXMLEnBase64, trigrammeOrganisme);
		this.cheminRepertoireTelechargement = cheminRepertoireTelechargement;
	}

	public void initialiserMixtePhaseDechiffrerEtEnvoyer(String reponseAnnonceXMLEnBase64, String trigrammeOrganisme, String urlServeurEnvoi, String cheminRepertoireTelechargement) {
		initialiser(TypeDechiffrement.Mixte, TypePhase.DechiffrerEtEnvoyer, reponseAnnonceXMLEnBase64, trigrammeOrganisme);
	}

	/**
	 * Sets all mode fields at once and discards any envelope ids added earlier. Only the length of
	 * the Base64 input is logged, not its content.
	 */
	public void initialiser(TypeDechiffrement typeDechiffrement, TypePhase phase, String reponseAnnonceXMLEnBase64, String trigrammeOrganisme) {
		this.typeDechiffrement = typeDechiffrement;
		this.typePhase = phase;
		this.reponseAnnonceXML = reponseAnnonceXMLEnBase64;
		this.trigrammeOrganisme = trigrammeOrganisme;
		this.idEnveloppes = new HashSet<Integer>();
		LogManager.getInstance().afficherMessageInfo("Type de déchiffrement : " + typeDechiffrement, getClass());
		LogManager.getInstance().afficherMessageInfo("Type de phase : " + phase, getClass());
		LogManager.getInstance().afficherMessageInfo("Trigramme organisme : " + trigrammeOrganisme, getClass());
		LogManager.getInstance().afficherMessageInfo("Contenu de la reponse annonce XML (Base 64) : " + reponseAnnonceXMLEnBase64.length(), getClass());
	}

	/**
	 * Null ids are ignored, and duplicates collapse in the set.
	 */
	public void ajouterIdEnveloppe(Integer idEnveloppe) {
		if (idEnveloppe != null) {
			LogManager.getInstance().afficherMessageInfo("Identifiant de l'enveloppe : " + idEnveloppe, getClass());
			this.idEnveloppes.add(idEnveloppe);
		}
	}

	public boolean isTraitementEnCours() {
		return traitementEnCours;
	}
}
