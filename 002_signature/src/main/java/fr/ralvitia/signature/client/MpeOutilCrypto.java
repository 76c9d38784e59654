/*
 * Starts a desktop client from a mode string and a Base64-encoded JSON, then runs every operation
 * whose keyword appears in the mode string. Some operations run at once on the decoded JSON:
 * version check, station diagnostic, folder or file selection, signing one SHA-1 hash, and
 * extracting a key pair. The others first open a Socket.IO connection over long polling to the
 * signaling host, emit get_json with the launch JSON, and wait for a json_param event. That event
 * carries a Base64 JSON payload that drives the real work: signing pieces, sending an encrypted
 * response, decrypting online, or uploading pieces one by one before emitting refresh_nav.
 * Failures are caught and logged through LogManager, and a few paths also show a Swing dialog, so
 * the constructor itself does not throw for them.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.client.mpe.MpeChiffrementApplet;
import fr.ralvitia.signature.client.mpe.MpeDechiffrementApplet;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.gui.barreprogression.BarreDeProgression;
import fr.ralvitia.signature.logging.LogManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;
import io.socket.engineio.client.transports.Polling;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work starts in the constructor, but the public operation methods are also called back by
 * socket listeners after get_json is emitted, so they can run after the constructor has returned.
 */
public class MpeOutilCrypto {

	/**
	 * Key names looked up in the launch JSON, in its initialisation object, or through the helper
	 * objects' own parameter lookup, depending on the operation.
	 */
	protected static final String PARAM_SHA1_XML_REPONSE = "sha1XmlReponse";
	/**
	 * The only public key name, so code outside this class can read the same parameter name.
	 */
	public static final String PARAM_URL_MODULE_VALIDATION = "urlModuleValidation";
	protected static final String PARAM_IDENTIFIANT = "identifiant";
	protected static final String PARAM_MULTIFILE = "multiFile";
	protected static final String PARAM_EXTENSIONS = "extensions";
	protected static final String PARAM_SIGNATURE_REQUISE = "signatureRequise";
	protected static final String PARAM_CHIFFREMENT_REQUIS = "chiffrementRequis";
	protected static final String PARAM_URL_DEPOT_REPONSE = "urlDepotReponse";
	protected static final String PARAM_URL_MODULE_REPONSE = "urlModuleReponse";
	protected static final String PARAM_URI_SIGNALISATION = "uriSignalisation";
	protected static final String PARAM_HOST_NAME = "hostname";

	/**
	 * 5 * 60 * 1000 = 300000 ms, the longest wait of the diagnostic mode's finally step before
	 * quitting.
	 */
	private static final long DELAI_MAX_DIAGNOSTIC_POSTE_MS = 5 * 60 * 1000; // 5 minutes
	// choix du certificat compris : le travail qui suit se poursuit sans fenetre, le processus attend son envoi
	private static final long DELAI_MAX_TRAITEMENT_CERTIFICAT_MS = 30 * 60 * 1000; // 30 minutes

	/**
	 * params[0] must hold the mode keywords and params[1] the Base64 JSON; with a null array or
	 * fewer than two entries it prints a notice and returns without running any mode.
	 */
	public MpeOutilCrypto(String[] params) {

		// Verifier que les parametres ne sont pas vides
		if (params == null || params.length < 2) {
			System.out.println("Paramètres insuffisants.");
			return;
		}

		// Declared outside the try so every catch block can log the decoded text; it is still null
		// when decoding failed.
		String myStringJson = null;

		try {

			// récupération du JSON
			// deja decode une fois par MainApplication : un second decodage changerait les "+" du Base64 en espaces
			String base64 = params[1];
			// Base64.decode throws IOException on malformed input, which skips every mode and
			// lands in the outer IOException handler.
			myStringJson = new String(Base64.decode(base64), StandardCharsets.UTF_8);
			System.out.println("Chaîne Base64 reçue : " + myStringJson);
			// Text that is not a JSON object throws JSONException here, before any mode is
			// checked.
			JSONObject jsonObject = new JSONObject(myStringJson);

			ProxyHttpClient proxyHttp = new ProxyHttpClient();
			// initialisation is required whatever the mode, because it is read before the dispatch
			// and a missing key aborts the whole run.
			JSONObject initialisation = jsonObject.getJSONObject("initialisation");

			// The suffix is appended to hostname as is, so a hostname that already ends with a
			// slash gives a double slash; the GET result is not read here.
			String url = initialisation.getString(PARAM_HOST_NAME) + "/validation/page/";
			proxyHttp.callGet(url);

			// Mpe Check Version
			if (params[0].contains("checkVersion")) {

				// Modes are matched with contains, not equals, so a mode string holding several
				// keywords runs each matching block in the order written here; this one receives
				// the launch JSON itself.
				this.checkVersion(jsonObject);
			}
			// Mpe Diagnostic Poste : test de la configuration de la machine puis check version
			if (params[0].contains("testerConfiguration")) {
				// The count 2 matches the two steps in this block, testerConfiguration then
				// checkVersion, and is paired with the wait in finally.
				AbstractClientApplet.preparerPlusieursTraitements(2);
				try {

					LogManager.getInstance().afficherMessageInfo("-----   Diagnistic Poste   -------> ", getClass());
					testerConfiguration(jsonObject);
					// checkVersion gets a second JSON carried as text under jsonCheckVersion, not
					// the launch JSON; a missing key throws, skips checkVersion and still reaches
					// the finally wait.
					JSONObject jsonCheckVersion = new JSONObject(jsonObject.getString("jsonCheckVersion"));
					checkVersion(jsonCheckVersion);
				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------   Erreur survenue lors du Diagnistic Poste   ------------------> "
									+ myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				} finally {
					// Inside finally, so the wait-then-quit call runs even when a step above
					// throws, waiting at most DELAI_MAX_DIAGNOSTIC_POSTE_MS.
					AbstractClientApplet.attendreFinDesTraitementsPuisQuitter(DELAI_MAX_DIAGNOSTIC_POSTE_MS);
				}

			}

			// selection du dossier
			if (params[0].contains("selectionDossier")) {

				try {

					LogManager.getInstance().afficherMessageInfo("-------   Selection Dossier   -------> ", getClass());
					// selectionDossier has no handler of its own, so anything it throws is logged
					// by this catch with the decoded JSON.
					this.selectionDossier(jsonObject);

				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------  Erreur selectionDossier  ------------------> " + myStringJson, getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());

				}

			}

			// selection fichier
			if (params[0].contains("selectionFichier")) {
				// No prepare and wait pair surrounds this mode; selectionFichier may instead start
				// a polling thread that loops without end.
				try {

					LogManager.getInstance().afficherMessageInfo("-------   Selection Fichier   -------> ", getClass());
					this.selectionFichier(jsonObject);

				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------  Erreur 1 récupération JSON  ------------------> " + myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				}

			}

			// signature
			if (params[0].contains("signature")) {
				try {

					LogManager.getInstance().afficherMessageInfo(
							"-----   Signer Fichier => appeler methode :  getParamJsonSignerFichierFromServeurNodeJs()   -------> ",
							getClass());
					// Only opens the signaling socket and emits get_json; the signature runs later
					// in mpeSignatureClient when json_param arrives, so its exceptions never reach
					// this catch.
					this.getParamJsonSignerFichierFromServeurNodeJs(jsonObject);
				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------   Erreur 3 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
									+ myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				}

			}
			// signer Sha1XmlReponse
			if (params[0].contains("signerSha1XmlReponse")) {
				// One pending task is declared before the XAdES hash signature, matched by the
				// wait in finally.
				AbstractClientApplet.preparerPlusieursTraitements(1);
				try {
					LogManager.getInstance().afficherMessageInfo("------------   signerSha1XmlReponse   ------------ ",
							getClass());
					this.signatureSha1XmlReponse(jsonObject);

				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------   Erreur 3 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
									+ myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				} finally {
					// Waits at most DELAI_MAX_TRAITEMENT_CERTIFICAT_MS, leaving room for the user
					// to pick a certificate and for the work that follows.
					AbstractClientApplet.attendreFinDesTraitementsPuisQuitter(DELAI_MAX_TRAITEMENT_CERTIFICAT_MS);
				}

			}

			// envoyer Reponse
			if (params[0].contains("envoyerReponse")) {
				try {
					LogManager.getInstance().afficherMessageInfo(
							"-----   Envoyer Reponse => appeler methode :  getParamJsonEnvoyerReponseFromServeurNodeJs()   -------> ",
							getClass());
					// As with the signature mode, envoyerReponse runs later from the json_param
					// listener, not within this call.
					this.getParamJsonEnvoyerReponseFromServeurNodeJs(jsonObject);

				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------   Erreur 4 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
									+ myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				}

			}

			// envoyer pieces (reception reponse)
			if (params[0].contains("envoyerPieces")) {
				try {
					LogManager.getInstance().afficherMessageInfo(
							"-----   Reception Reponse => appeler methode :  getParamJsonReceptionReponseFromServeurNodeJs()   -------> ",
							getClass());
					// Uploading happens later in receptionReponse, which is called from the
					// json_param listener with the still-open socket.
					this.getParamJsonReceptionReponseFromServeurNodeJs(jsonObject);

				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------   Erreur 4 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
									+ myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				}

			}

			// dechiffrer en ligne
			if (params[0].contains("dechiffrerEnLigne")) {
				// One pending task is declared before the socket request, and the finally wait
				// covers the decryption that the json_param listener starts later.
				AbstractClientApplet.preparerPlusieursTraitements(1);
				try {
					LogManager.getInstance().afficherMessageInfo(
							"-----   dechiffrer En Ligne => invoke methode :  getParamJsonDechiffrementEnLigneFromServeurNodeJs()   -------> ",
							getClass());
					this.getParamJsonDechiffrementEnLigneFromServeurNodeJs(jsonObject);

				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------   Erreur 5 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
									+ myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				} finally {
					AbstractClientApplet.attendreFinDesTraitementsPuisQuitter(DELAI_MAX_TRAITEMENT_CERTIFICAT_MS);
				}

			}

			// generer bi cle
			if (params[0].contains("genererBiCle")) {
				// Same prepare and wait pair as the other certificate modes, here around the
				// key-pair extraction.
				AbstractClientApplet.preparerPlusieursTraitements(1);
				try {
					LogManager.getInstance().afficherMessageInfo(
							"-----   generer BiCle => appeler methode :    -------> ", getClass());
					this.genererBiCle(jsonObject);

				} catch (Exception e) {
					LogManager.getInstance().afficherMessageErreur(
							"-------------   Erreur 5 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
									+ myStringJson,
							getClass());
					LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				} finally {
					AbstractClientApplet.attendreFinDesTraitementsPuisQuitter(DELAI_MAX_TRAITEMENT_CERTIFICAT_MS);
				}

			}

		} catch (IOException e) {
			// Each mode block catches Exception itself, so this handler and the next only see
			// failures from decoding, parsing or the steps before the dispatch; no mode has run
			// when they fire.
			LogManager.getInstance().afficherMessageErreur("-------------   Erreur 6 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
					+ myStringJson + "\n" + e.getMessage(), getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		} catch (JSONException e) {
			// Reached when the decoded text is not a JSON object or lacks initialisation or
			// hostname.
			LogManager.getInstance().afficherMessageErreur("-------------   Erreur 7 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> "
					+ myStringJson + "\n" + e.getMessage(), getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}

	}

	// version applet
	public void checkVersion(JSONObject jsonObject) {

		try {
			// The same JSON is given to the constructor and again through setParams, then init and
			// executer run in that order.
			CheckVersion checkVersion = new CheckVersion(jsonObject);
			checkVersion.setParams(jsonObject);
			checkVersion.init();
			checkVersion.executer();
		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(
					"-------------  Check version : Erreur de récupération JSON  ------------------> "
							+ e.getMessage(),
					getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}
		// Logged after success and failure alike, because the catch does not return.
		LogManager.getInstance().afficherMessageInfo("-------------  Fin methode : Check version  -------------------",
				getClass());
	}

	// methode de la signature de Ma rep
	public void signatureSha1XmlReponse(JSONObject jsonObject) {

		try {
			LogManager.getInstance()
					.afficherMessageInfo("-------------  debut methode : signatureSha1XmlReponse   -------------------",
							getClass());
			// sha1XmlReponse is required: a missing key throws before the client is built, and the
			// catch logs it and shows it in an error dialog.
			String sha1XmlReponse = jsonObject.getString(PARAM_SHA1_XML_REPONSE);
			SignatureXadesClient signatureXadesClient = new SignatureXadesClient(jsonObject);
			signatureXadesClient.init();

			// urlModuleValidation is read through the client's own lookup after init, then handed
			// back to initialiser.
			String extractionUrlModuleValidation = signatureXadesClient
					.getParameterAvecMessage(PARAM_URL_MODULE_VALIDATION);
			signatureXadesClient.initialiser(extractionUrlModuleValidation);

			// Exactly one hash is added, labelled with the parameter name and an empty third
			// argument, before the restriction and the single executer call.
			signatureXadesClient.ajouterHashFichier(PARAM_SHA1_XML_REPONSE, sha1XmlReponse, "");
			signatureXadesClient.ajouterRestrictionTypeCertificatSignatureElectronique();
			signatureXadesClient.executer();

		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
			// FenetrePorteuse.parent() owns the dialog; the title comes from I18nUtil and the text
			// is the exception message.
			JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(),
					I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
		}

	}

	// methode de la selection Dossier de Ma rep
	public void selectionDossier(JSONObject jsonObject) {

		// creer un objet selectionDossier rep
		SelectionDossierApplet selectionDossier = new SelectionDossierApplet(jsonObject);
		// Built from the launch JSON, then init and executer; nothing is caught here.
		selectionDossier.init();
		selectionDossier.executer();

	}

	// methode de la selection fichier de Ma rep
	public void selectionFichier(JSONObject jsonObject) {
		try {

			LogManager.getInstance().afficherMessageInfo(
					"-------------  debut methode : SelectionFichierApplet   -------------------", getClass());
			// identifiant, multiFile and extensions are required, and multiFile must be a JSON
			// boolean, or JSONException aborts before any window opens.
			String identifiant = jsonObject.getString(PARAM_IDENTIFIANT);
			boolean multipleFile = jsonObject.getBoolean(PARAM_MULTIFILE);
			// Split on commas with no trimming, so "pdf, doc" yields "pdf" and " doc" with its
			// leading space.
			String[] extensions = jsonObject.getString(PARAM_EXTENSIONS).split(",");
			LogManager.getInstance().afficherMessageInfo(" Parametres: " + identifiant + " - " + multipleFile
					+ " - " + jsonObject.getString(PARAM_EXTENSIONS), getClass());
			// Appel de la metode selection fichier
			SelectionFichierApplet selectionFichier = new SelectionFichierApplet(jsonObject);

			selectionFichier.init();
			selectionFichier.initialiser(identifiant, multipleFile, extensions);
			selectionFichier.executer();

			// Boolean.valueOf is true only for the text true in any case; anything else, null
			// included, starts no listener thread.
			if (Boolean.valueOf(selectionFichier.getParameterAvecMessage(PARAM_SIGNATURE_REQUISE))) {
				initialiserListenerTermineGui(selectionFichier);
			}

		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors de la selection d'un fichier : "
					+ e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}

	}

	// methode signature node-js
	public void mpeSignatureClient(JSONObject jsonObject) {

		try {

			LogManager.getInstance().afficherMessageInfo(
					"-------------  debut methode : mpeSignatureClient   -------------------", getClass());

			// Called only from the json_param listener, so jsonObject is the server's payload, not
			// the launch JSON.
			MpeChiffrementApplet mpeChiffrementApplet = new MpeChiffrementApplet(jsonObject);
			mpeChiffrementApplet.init();
			mpeChiffrementApplet.setEcraserJavaPolicy("1");
			String signaturePades = mpeChiffrementApplet.getParameterAvecMessage("signaturePades");

			// signaturePades only decides the fifth argument of initialiser: empty text gives
			// false, any other text true.
			if (signaturePades.equals("")) {
				mpeChiffrementApplet.initialiser(false, null, null, true, false, false,
						mpeChiffrementApplet.getParameterAvecMessage(PARAM_URL_MODULE_REPONSE), true);
			} else {
				mpeChiffrementApplet.initialiser(false, null, null, true, true, false,
						mpeChiffrementApplet.getParameterAvecMessage(PARAM_URL_MODULE_REPONSE), true);
			}

			// pieces is required, and each element must be a JSON object, or the cast fails and
			// the catch below logs it.
			JSONArray jsonPieces = jsonObject.getJSONArray("pieces");

			for (int i = 0; i < jsonPieces.length(); i++) {
				JSONObject fichier = (JSONObject) jsonPieces.get(i);

				int typeEnveloppe = fichier.getInt("typeEnveloppe");
				int numLot = fichier.getInt("numeroLot");
				// identifiant is read as an int and passed both as a number and as its decimal
				// text, for example 7 and "7".
				int identifiant = fichier.getInt("identifiant");
				String cheminFichier = fichier.getString("cheminFichier");
				String orgineFichier = fichier.getString("orgineFichier");

				LogManager.getInstance()
						.afficherMessageInfo("  ------  Ajout Fichier : Traitement du type d'enveloppe  -------  :  "
								+ typeEnveloppe, getClass());
				// Every piece is added in array order with the file type "SEC" and a final true
				// flag.
				mpeChiffrementApplet.ajouterFichier(typeEnveloppe, numLot, identifiant, String.valueOf(identifiant),
						cheminFichier, "SEC", orgineFichier, null, true);
			}

			// The restriction is set once after all pieces are added, just before the single
			// executer call.
			mpeChiffrementApplet.ajouterRestrictionTypeCertificatSignatureElectronique();
			mpeChiffrementApplet.executer();

		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(
					" Une erreur est survenue lors de la signature d'un fichier : " + e.getMessage()
							+ "\n Json Parameter : " + jsonObject.toString(),
					getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}

	}

	// methode envoyer reponse
	public void envoyerReponse(JSONObject jsonObject) {

		try {
			// The flags, deposit URL, validation URL and token are read from initialisation; any
			// missing key aborts before the applet is built.
			JSONObject initialisationObj = jsonObject.getJSONObject("initialisation");

			LogManager.getInstance().afficherMessageInfo("Debut methode : mpeChiffrementClient", getClass());
			Boolean signatureRequise = initialisationObj.getBoolean("signatureRequise");
			Boolean chiffrementRequis = initialisationObj.getBoolean("chiffrementRequis");
			String urlDepotReponse = initialisationObj.getString("urlDepotReponse");
			String urlModuleValidation = initialisationObj.getString(PARAM_URL_MODULE_VALIDATION);
			String uid = initialisationObj.getString("token");

			MpeChiffrementApplet mpeChiffrementApplet = new MpeChiffrementApplet(jsonObject);
			mpeChiffrementApplet.init();
			// signatureRequise fills both the fourth and the sixth arguments; no encryption work
			// is added unless chiffrementRequis is true.
			mpeChiffrementApplet.initialiser(chiffrementRequis, urlDepotReponse, uid, signatureRequise, false,
					signatureRequise, urlModuleValidation, true);

			if (chiffrementRequis) {
				// Certificates are read only when encryption is required, so with
				// chiffrementRequis false a missing certificats array is not an error.
				JSONArray jsonCertificats = jsonObject.getJSONArray("certificats");
				LogManager.getInstance().afficherMessageInfo("Nombre de certificats : " + jsonCertificats.length(),
						getClass());
				for (int i = 0; i < jsonCertificats.length(); i++) {
					JSONObject certificatsEnv = (JSONObject) jsonCertificats.get(i);
					Integer typeEnveloppe = certificatsEnv.getInt("typeEnveloppe");
					LogManager.getInstance()
							.afficherMessageInfo("Traitement du type d'enveloppe :  " + typeEnveloppe, getClass());

					JSONArray jsonCertificatsEnv = certificatsEnv.getJSONArray("certificatsEnv");
					for (int j = 0; j < jsonCertificatsEnv.length(); j++) {
						// Each entry must be text; two entries under envelope type 1 make two
						// ajouterCertificat calls with 1, in array order.
						String certificatEnv = (String) jsonCertificatsEnv.get(j);
						mpeChiffrementApplet.ajouterCertificat(typeEnveloppe, certificatEnv);
					}
				}
			}

			// Recuperation enveloppes
			JSONObject dataSourceObject = jsonObject.getJSONObject("dataSource");
			// dataSource is an object keyed by arbitrary names; org.json does not fix the order of
			// keys(), so the envelope order may differ from the order in the text.
			Iterator clesDataSource = dataSourceObject.keys();
			JSONArray dataSourceArray = new JSONArray();

			while (clesDataSource.hasNext()) {
				String key = (String) clesDataSource.next();
				dataSourceArray.put(dataSourceObject.get(key));
			}

			// Ajout des fichiers
			int ordreFichier = 1;
			// ordreFichier counts across all envelopes from 1, so envelopes with 2 and 3 free
			// pieces number them 1 to 5 instead of restarting.
			LogManager.getInstance().afficherMessageInfo("Nombre d'enveloppe : " + dataSourceArray.length(),
					getClass());
			for (int i = 0; i < dataSourceArray.length(); i++) {
				JSONObject fichiersEnv = (JSONObject) dataSourceArray.get(i);
				// Envelopes with no pieceLibre entry are skipped without a log line.
				if (fichiersEnv.has("pieceLibre")) {
					JSONObject piecesLibres = fichiersEnv.getJSONObject("pieceLibre");
					Iterator clesPiecesLibres = piecesLibres.keys();
					JSONArray arrayPiecesLibres = new JSONArray();
					while (clesPiecesLibres.hasNext()) {
						String key = (String) clesPiecesLibres.next();
						arrayPiecesLibres.put(piecesLibres.get(key));
					}
					LogManager.getInstance().afficherMessageInfo("Nombre de Fichiers : " + arrayPiecesLibres.length(),
							getClass());
					for (int j = 0; j < arrayPiecesLibres.length(); j++) {
						JSONObject fichierEnv = (JSONObject) arrayPiecesLibres.get(j);
						int typeEnv = fichierEnv.getInt("typeEnveloppe");
						String cheminSignatureXML = fichierEnv.getString("cheminSignatureXML");
						boolean generationXadesNecessaire = false;

						// A missing cheminSignatureXML throws before this check; an empty value
						// leaves generationXadesNecessaire false, and any other value sets it
						// true.
						if (cheminSignatureXML != null && !cheminSignatureXML.equals("")) {
							generationXadesNecessaire = true;
							LogManager.getInstance().afficherMessageInfo(
									"Ajouter Fichier => fichier signature exist-il => " + generationXadesNecessaire,
									getClass());
						}
						LogManager.getInstance().afficherMessageInfo(
								"Ajouter Fichier => chemin signature : " + cheminSignatureXML, getClass());
						// Unlike mpeSignatureClient, identifiant is read as text here and the file
						// type is "PRI".
						mpeChiffrementApplet.ajouterFichier(typeEnv, fichierEnv.getInt("numeroLot"), ordreFichier,
								fichierEnv.getString(PARAM_IDENTIFIANT), fichierEnv.getString("cheminFichier"),
								"PRI", fichierEnv.getString("orgineFichier"),
								fichierEnv.getString("cheminSignatureXML"), generationXadesNecessaire);
						ordreFichier++;
					}
				}
			}

			// Runs once, after every certificate and file has been added.
			mpeChiffrementApplet.executer();

		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(
					" Une erreur est survenue lors de l'envoie de la réponse : " + e.getMessage()
							+ "\n Json Parameter : " + jsonObject.toString(),
					getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}

	}

	// dechiffrer en ligne
	public void dechiffrerEnLigne(JSONObject jsonObject) {

		try {
			LogManager.getInstance().afficherMessageInfo(
					"-------------  debut methode : mpeDechiffrementClient   -------------------", getClass());
			MpeDechiffrementApplet mpedechiffrementApplet = new MpeDechiffrementApplet(jsonObject);

			mpedechiffrementApplet.init();
			// xmlReponse and acronymeOrg are required; a missing one aborts before any envelope id
			// is added.
			mpedechiffrementApplet.initialiserEnLigne(jsonObject.getString("xmlReponse"),
					jsonObject.getString("acronymeOrg"));

			JSONArray jsonIdsEnveloppe = jsonObject.getJSONArray("idsEnveloppe");
			LogManager.getInstance().afficherMessageInfo(
					"-------------  nombre d'enveloppes :    ------------------- : " + jsonIdsEnveloppe.length(),
					getClass());

			// Ids are added in array order; an empty array goes straight to executer with none
			// added.
			for (int i = 0; i < jsonIdsEnveloppe.length(); i++) {
				int idEnveloppe = jsonIdsEnveloppe.getInt(i);
				mpedechiffrementApplet.ajouterIdEnveloppe(idEnveloppe);
			}
			mpedechiffrementApplet.executer();

		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors du déchiffrement en ligne : "
					+ e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}

	}

	// generer BiCle
	public void genererBiCle(JSONObject jsonObject) {

		try {
			LogManager.getInstance().afficherMessageInfo(
					"-------------  debut methode : mpeDechiffrementClient   -------------------", getClass());
			ExtractionBitCleApplet extractionBiCle = new ExtractionBitCleApplet(jsonObject);

			extractionBiCle.init();
			// Uses the encryption-certificate restriction, whereas the signing paths use the
			// electronic-signature one.
			extractionBiCle.ajouterRestrictionTypeCertificatChiffrement();
			extractionBiCle.executer();

		} catch (Exception e) {
			LogManager.getInstance()
					.afficherMessageErreur(
							" Une erreur est survenue lors da generation du BiCle : " + e.getMessage()
									+ "\n Json Parameter : " + jsonObject.toString(),
							getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}

	}

	// Mpe Diagnostic Poste : => test de la configuration de la machine
	public void testerConfiguration(JSONObject jsonObject) {

		try {
			LogManager.getInstance().afficherMessageInfo(
					"-------------  debut methode : testerConfiguration   -------------------", getClass());
			DiagnosticApplet diagnosticApplet = new DiagnosticApplet(jsonObject);
			// Only init is called here, with no executer call.
			diagnosticApplet.init();

		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(
					" Une erreur est survenue lors da generation du test de la Configuration : " + e.getMessage()
							+ "\n Json Parameter : " + jsonObject.toString(),
					getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
		}

	}

	/**
	 * Starts a thread that checks the selection every 500 ms and, each time termine is true,
	 * builds a new MpeChiffrementApplet for the waiting files and clears the flag, so setting
	 * termine again processes a new batch.
	 */
	protected void initialiserListenerTermineGui(SelectionFichierApplet selectionFichier) {

		// Captured before the anonymous Thread is built, because getClass() inside it would return
		// the anonymous Thread subclass and log under the wrong class.
		Class<?> clazz = getClass();
		SelectionFichierApplet selectionObject = selectionFichier;
		Thread listenerTermine = new Thread() {

			@Override
			public void run() {

				// The loop has no exit; errors and interrupts are handled inside it and polling
				// goes on.
				while (true) {
					try {
						if (selectionObject.termine) {
							// Built from the selection object's params, so its settings come from
							// the JSON that started the selection.
							MpeChiffrementApplet mpeChiffrementApplet = new MpeChiffrementApplet(
									selectionObject.params);
							mpeChiffrementApplet.init();
							mpeChiffrementApplet.setUrlPkcs11LibRefXml(
									mpeChiffrementApplet.getParameterAvecMessage("urlPkcs11LibRefXml"));
							mpeChiffrementApplet.setModeRestrictionRGS(false);
							mpeChiffrementApplet.setLocale(mpeChiffrementApplet.getParameterAvecMessage("locale"));

							mpeChiffrementApplet.setEcraserJavaPolicy("1");
							mpeChiffrementApplet.setMethodeJavascriptRenvoiResultat(mpeChiffrementApplet
									.getParameterAvecMessage("methodeJavascriptRenvoiResultatVerifSignature"));

							String signaturePades = mpeChiffrementApplet.getParameterAvecMessage(
									"signaturePades");

							if (signaturePades.equals("")) {
								// Compared with mpeSignatureClient, the fourth argument is false,
								// the sixth true and the last false; signaturePades again only
								// switches the fifth.
								mpeChiffrementApplet.initialiser(false, null, null, false, false, true,
										mpeChiffrementApplet
												.getParameterAvecMessage(PARAM_URL_MODULE_VALIDATION),
										false);
							} else {
								mpeChiffrementApplet.initialiser(false, null, null, false, true, true,
										mpeChiffrementApplet
												.getParameterAvecMessage(PARAM_URL_MODULE_VALIDATION),
										false);
							}
							// Read when termine is seen true; every file gets lot 0 and order 1,
							// with typeEnveloppe, identifiant and typeFichier taken from params,
							// and a missing key is caught below.
							List<File> listFichiers = selectionObject.fichiersEnAttentes;
							for (File fichier : listFichiers) {
								// instanceof is false for null, so null entries are skipped and
								// every other entry is added.
								if (fichier instanceof File) {
									mpeChiffrementApplet.ajouterFichier(
											selectionObject.params.getInt("typeEnveloppe"),
											0,
											1,
											selectionObject.params.getString(PARAM_IDENTIFIANT),
											fichier.getAbsolutePath(),
											selectionObject.params.getString("typeFichier"), null, null,
											true);
								}
							}
							mpeChiffrementApplet.executer();

							// Cleared only after executer returns; the catch clears it too, so a
							// failing batch is not retried every 500 ms.
							selectionObject.termine = false;
						}
						sleep(500);
					} catch (Throwable e) {
						// An interrupt is neither logged nor shown, and polling resumes on the
						// next pass.
						if (!(e instanceof InterruptedException)) {

							LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
							boolean parametrage = e instanceof ParametrageException;
							boolean execution = e instanceof ExecutionException;
							// ParametrageException shows a warning dialog, ExecutionException an
							// error dialog worded by MessageErreurEchange, and any other Throwable
							// is only logged.
							if (parametrage) {
								JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(),
										I18nUtil.get("INFORMATION_MESSAGE_ALERTE"),
										JOptionPane.WARNING_MESSAGE);
							} else if (execution) {
								JOptionPane.showMessageDialog(FenetrePorteuse.parent(),
										MessageErreurEchange.pour(e, e.getMessage()),
										I18nUtil.get("INFORMATION_MESSAGE_ERREUR"),
										JOptionPane.ERROR_MESSAGE);
							}
						}
						selectionObject.termine = false;

					}
				}
			}
		};
		listenerTermine.start();
	}

	/**
	 * Connects to the signaling server, emits the launch JSON as get_json and returns; the
	 * json_param listener then disconnects and calls mpeSignatureClient with the decoded payload.
	 * InterruptedException from the wait loop is not caught and leaves through the throws clause.
	 */
	public void getParamJsonSignerFichierFromServeurNodeJs(JSONObject jsonObject) throws InterruptedException {
		try {

			// contexte SSL avec les gestionnaires de confiance par defaut
			SSLContext mySSLContext = SSLContext.getInstance("SSL");
			// Null key and trust managers make the SSL context use the JVM defaults.
			mySSLContext.init(null, null, new SecureRandom());

			// Creating the Object of IO.Options
			IO.Options opts = new IO.Options();

			opts.sslContext = mySSLContext;
			// long polling seul : le transport websocket refuse ce contexte SSL sur Java 9+
			opts.transports = new String[] {Polling.NAME};

			String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
			// uriSignalisation is joined with no separator, so "sig/" gives the path
			// "/sig/socket.io", and a value without a trailing slash runs straight into socket.io.
			opts.path = "/" + uriSignalisation + "socket.io";

			// Both fall back to empty text with a warning when absent, and an empty stickyName
			// turns off the Cookie header added below.
			String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
			final String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");

			String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
			LogManager.getInstance().afficherMessageInfo(
					"[SocketIO] Création du socket sur l’hôte : " + hostname,
					getClass());

			final Socket socket = IO.socket(hostname, opts);
			// Hands the socket, host and path to SuiviSignalisation before any listener is
			// registered or connect is called.
			SuiviSignalisation.suivre(socket, hostname, opts.path, getClass());

			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					LogManager.getInstance().afficherMessageInfo(
							"[SocketIO][EVENT_CONNECT] Connecté au serveur",
							getClass());
				}
			});

			socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LogManager.getInstance().afficherMessageInfo(
							"[SocketIO][EVENT_DISCONNECT] Déconnecté du serveur",
							getClass());
				}
			});

			socket.on("json_param", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						// The payload is the last event argument, Base64 text decoded to UTF-8
						// JSON.
						final String s = (String) args[args.length - 1];
						String myStringJson = new String(Base64.decode(s), StandardCharsets.UTF_8);

						JSONObject responseJson = new JSONObject(myStringJson);
						// The socket is closed before mpeSignatureClient starts, so this request
						// ends here and no refresh event is sent on it.
						socket.disconnect();
						mpeSignatureClient(responseJson);
					} catch (IOException e) {
						LogManager.getInstance().afficherMessageErreur(
								"[SocketIO][json_param] IOException lors de la réception : " + e.getMessage(),
								getClass());
					} catch (JSONException e) {
						LogManager.getInstance().afficherMessageErreur(
								"[SocketIO][json_param] JSONException lors de la réception : " + e.getMessage(),
								getClass());
					}
				}
			});

			socket.io().on("transport", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					Transport transport = (Transport) args[0];
					transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {

						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
							// modify request headers

							if (stickyName.isEmpty() == false) {
								headers.put("Cookie",
										Arrays.asList(stickyName + "=" + stickyVal + ";"));
							}
						}
					});
					transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {

						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
							if (headers.containsKey("Set-Cookie") == true) {
								List<String> cookies = headers.get("Set-Cookie");
								String cookie = cookies.get(0);
							}

						}
					});
				}
			});

			socket.connect();

			// Waits with no time limit, checking once a second and logging each pass, so an
			// unreachable server keeps the caller here until interrupted.
			while (!socket.connected()) {
				LogManager.getInstance().afficherMessageInfo(
						"[SocketIO] En attente de la connexion (socket.connected() == false)…",
						getClass());

				Thread.sleep(1000);
			}

			String jsonString = jsonObject.toString();
			// Sent only after the connection is up; the answer comes back as json_param and is
			// handled by the listener above.
			socket.emit("get_json", jsonString);
		} catch (URISyntaxException e) {
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][Erreur URISyntaxException] : " + e.getMessage(),
					getClass());
		} catch (KeyManagementException e) {
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][KeyManagementException] : " + e.getMessage(),
					e,
					getClass());
		} catch (NoSuchAlgorithmException e) {
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][NoSuchAlgorithmException] : " + e.getMessage(),
					e,
					getClass());
		} catch (JSONException e) {
			// A missing uriSignalisation or hostname throws here before any socket exists.
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][JSONException] : Impossible de récupérer un paramètre : " + e.getMessage(),
					getClass());
		}

	}

	/**
	 * Same handshake as the signing variant, but the json_param payload goes to envoyerReponse;
	 * the last catch of Exception also takes InterruptedException from the wait loop, so this
	 * method declares no exception.
	 */
	public void getParamJsonEnvoyerReponseFromServeurNodeJs(JSONObject jsonObject) {
		try {

			// contexte SSL avec les gestionnaires de confiance par defaut
			SSLContext mySSLContext = SSLContext.getInstance("SSL");
			mySSLContext.init(null, null, new SecureRandom());

			// Creating the Object of IO.Options
			IO.Options opts = new IO.Options();

			opts.sslContext = mySSLContext;
			// long polling seul : le transport websocket refuse ce contexte SSL sur Java 9+
			opts.transports = new String[] {Polling.NAME};

			String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
			opts.path = "/" + uriSignalisation + "socket.io";

			String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
			final String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");

			String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
			final Socket socket = IO.socket(hostname, opts);
			SuiviSignalisation.suivre(socket, hostname, opts.path, getClass());

			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					LogManager.getInstance().afficherMessageInfo(
							"[SocketIO][EnvoyerReponse][EVENT_CONNECT] Connecté",
							getClass());
				}
			});

			socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LogManager.getInstance().afficherMessageInfo(
							"[SocketIO][EnvoyerReponse][EVENT_DISCONNECT] Déconnecté",
							getClass());
				}
			});

			socket.on("json_param", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						final String s = (String) args[args.length - 1];
						String myStringJson = new String(Base64.decode(s), StandardCharsets.UTF_8);

						JSONObject requestJson = new JSONObject(myStringJson);
						socket.disconnect();
						// The socket is closed first, then envoyerReponse runs on the server's
						// payload, not the launch JSON.
						envoyerReponse(requestJson);
					} catch (IOException e) {
						LogManager.getInstance().afficherMessageErreur(
								"[SocketIO][EnvoyerReponse][json_param] IOException : " + e.getMessage(),
								getClass());
					} catch (JSONException e) {
						LogManager.getInstance().afficherMessageErreur(
								"[SocketIO][EnvoyerReponse][json_param] JSONException : " + e.getMessage(),
								getClass());
					}
				}
			});

			socket.io().on("transport", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					Transport transport = (Transport) args[0];
					transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {

						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
							// modify request headers

							if (stickyName.isEmpty() == false) {
								// Same sticky Cookie rule as the signing variant: added only when
								// stickyName is not empty.
								headers.put("Cookie",
										Arrays.asList(stickyName + "=" + stickyVal + ";"));
							}
						}
					});
					transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {

						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
						}
					});
				}
			});

			LogManager.getInstance().afficherMessageInfo(
					"[SocketIO][EnvoyerReponse] Appel de socket.connect()",
					getClass());

			socket.connect();

			// Same open-ended wait as the signing variant, logging every second until connected.
			while (!socket.connected()) {
				LogManager.getInstance().afficherMessageInfo(
						"[SocketIO][EnvoyerReponse] En attente de la connexion…",
						getClass());
				Thread.sleep(1000);
			}

			String jsonString = jsonObject.toString();
			socket.emit("get_json", jsonString);

		} catch (URISyntaxException e) {
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][EnvoyerReponse][URISyntaxException] : " + e.getMessage(),
					getClass());
		} catch (KeyManagementException e) {
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][EnvoyerReponse][KeyManagementException] : " + e.getMessage(),
					e,
					getClass());
		} catch (NoSuchAlgorithmException e) {
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][EnvoyerReponse][NoSuchAlgorithmException] : " + e.getMessage(),
					e,
					getClass());
		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(
					"[SocketIO][EnvoyerReponse][Exception] : " + e.getMessage() + "\nJson Parameter : "
							+ jsonObject.toString(),
					getClass());
		}

	}

	/**
	 * Same handshake, with the json_param payload going to dechiffrerEnLigne; no connect or
	 * disconnect listeners are registered, and the wait checks every 3000 ms without logging.
	 */
	public void getParamJsonDechiffrementEnLigneFromServeurNodeJs(JSONObject jsonObject) throws InterruptedException {
		try {

			// contexte SSL avec les gestionnaires de confiance par defaut
			SSLContext mySSLContext = SSLContext.getInstance("SSL");
			mySSLContext.init(null, null, new SecureRandom());

			// Creating the Object of IO.Options
			IO.Options opts = new IO.Options();

			opts.sslContext = mySSLContext;
			// long polling seul : le transport websocket refuse ce contexte SSL sur Java 9+
			opts.transports = new String[] {Polling.NAME};

			String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
			opts.path = "/" + uriSignalisation + "socket.io";

			String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
			final String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");

			String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
			final Socket socket = IO.socket(hostname, opts);
			SuiviSignalisation.suivre(socket, hostname, opts.path, getClass());

			socket.on("json_param", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						final String s = (String) args[args.length - 1];
						String myStringJson = new String(Base64.decode(s), StandardCharsets.UTF_8);
						// This local shadows the method parameter, so dechiffrerEnLigne gets the
						// server's payload, not the launch JSON.
						JSONObject jsonObject = new JSONObject(myStringJson);
						LogManager.getInstance().afficherMessageInfo(
								"----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs : le parametre json est recupere du serveur ----------------------",
								getClass());
						// The socket is closed before the decryption starts, as in the other
						// request variants.
						socket.disconnect();

						dechiffrerEnLigne(jsonObject);
						LogManager.getInstance().afficherMessageInfo("--------------   fin   -----------------",
								getClass());
					} catch (IOException e) {
						LogManager.getInstance().afficherMessageErreur(
								"call json_param (IOException) : " + e.getMessage(),
								getClass());
					} catch (JSONException e) {
						LogManager.getInstance().afficherMessageErreur(
								"call json_param (JSONException) : " + e.getMessage(),
								getClass());
					}
				}
			});

			socket.io().on("transport", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					Transport transport = (Transport) args[0];
					LogManager.getInstance().afficherMessageInfo(
							"transport ",
							getClass());
					transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {

						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
							// modify request headers
							if (!stickyName.isEmpty()) {
								headers.put("Cookie",
										Arrays.asList(stickyName + "=" + stickyVal + ";"));
							}
						}
					});
					transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {

						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
							if (headers.containsKey("Set-Cookie")) {
								String cookie = headers.get("Set-Cookie").get(0);
							}

						}
					});
				}
			});

			socket.connect();

			String jsonString = jsonObject.toString();
			// No time limit: the loop ends only once connected, or by an interrupt leaving through
			// the throws clause.
			while (!socket.connected()) {
				Thread.sleep(3000);
			}
			LogManager.getInstance().afficherMessageInfo(
					"----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs : connexion etablie : ",
					getClass());

			socket.emit("get_json", jsonString);
			LogManager.getInstance().afficherMessageInfo(
					"----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs : le parametre json est demandé au serveur ----------------------",
					getClass());

		} catch (URISyntaxException e) {
			LogManager.getInstance().afficherMessageErreur(
					"----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs (URISyntaxException) : "
							+ e.getMessage(),
					getClass());
		} catch (KeyManagementException e) {
			LogManager.getInstance().afficherMessageErreur(
					e.getMessage(),
					e,
					getClass());
		} catch (NoSuchAlgorithmException e) {
			LogManager.getInstance().afficherMessageErreur(
					e.getMessage(),
					e,
					getClass());
		} catch (JSONException e) {
			// Parameter errors are logged at info level here, unlike the other variants, which log
			// them as errors.
			LogManager.getInstance().afficherMessageInfo(
					"----------------------   Erreur de recuperation d'un parametre : " + e.getMessage(),
					getClass());
		}

	}

	/**
	 * Same handshake, but the payload goes to receptionReponse together with the socket, which is
	 * not disconnected because receptionReponse emits refresh_nav on it after the uploads.
	 */
	public void getParamJsonReceptionReponseFromServeurNodeJs(JSONObject jsonObject) {
		try {

			// contexte SSL avec les gestionnaires de confiance par defaut
			SSLContext mySSLContext = SSLContext.getInstance("SSL");
			mySSLContext.init(null, null, new SecureRandom());

			// Creating the Object of IO.Options
			IO.Options opts = new IO.Options();

			opts.sslContext = mySSLContext;
			// long polling seul : le transport websocket refuse ce contexte SSL sur Java 9+
			opts.transports = new String[] {Polling.NAME};

			String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
			opts.path = "/" + uriSignalisation + "socket.io";

			String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
			final String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");

			String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
			final Socket socket = IO.socket(hostname, opts);
			SuiviSignalisation.suivre(socket, hostname, opts.path, getClass());

			// Emitter.on returns the emitter, so the connect, disconnect and json_param listeners
			// are chained on the same socket.
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {

					try {
						LogManager.getInstance().afficherMessageErreur("EVENT_CONNECT : ", getClass());

					} catch (Exception e) {
						LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
					}
				}
			}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
				}
			}).on("json_param", new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					try {
						final String s = (String) args[args.length - 1];
						String myStringJson = new String(Base64.decode(s), StandardCharsets.UTF_8);
						JSONObject jsonObject = new JSONObject(myStringJson);
						LogManager.getInstance().afficherMessageInfo(
								"---------------   methode   getParamJsonReceptionReponseFromServeurNodeJs => Parametre json recupere avec succes",
								getClass());
						// Unlike the other variants, the socket stays open here and is passed on
						// for the final refresh_nav emit.
						receptionReponse(jsonObject, socket);
						LogManager.getInstance().afficherMessageInfo("--------------   fin   -----------------",
								getClass());

					} catch (IOException e) {
						LogManager.getInstance().afficherMessageErreur(
								"call json_param (IOException) : " + e.getMessage(),
								getClass());
					} catch (JSONException e) {
						LogManager.getInstance().afficherMessageErreur(
								"call json_param (JSONException) : " + e.getMessage(),
								getClass());
					}
				}
			});

			socket.io().on("transport", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					Transport transport = (Transport) args[0];
					LogManager.getInstance().afficherMessageInfo(
							"transport ",
							getClass());
					transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
							// modify request headers
							if (!stickyName.isEmpty()) {
								headers.put("Cookie",
										Arrays.asList(stickyName + "=" + stickyVal + ";"));
							}
						}
					});
					transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							@SuppressWarnings("unchecked")
							Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
							if (headers.containsKey("Set-Cookie")) {
								String cookie = headers.get("Set-Cookie").get(0);
							}

						}
					});
				}
			});

			socket.connect();

			String jsonString = jsonObject.toString();
			// Checks every 3 seconds with no limit; an interrupt lands in the catch of Exception
			// below and is logged there.
			while (!socket.connected()) {
				Thread.sleep(3000);
			}
			LogManager.getInstance().afficherMessageInfo(
					"---------------   methode getParamJsonEnvoyerReponseFromServeurNodeJs => connecxion etablie  -------------",
					getClass());
			socket.emit("get_json", jsonString);
			LogManager.getInstance().afficherMessageInfo(
					"---------------   methode getParamJsonEnvoyerReponseFromServeurNodeJs => le parametre json est demandé au serveur   ---------------",
					getClass());
			LogManager.getInstance().afficherMessageInfo("---------------   fin   ----------------", getClass());

		} catch (URISyntaxException e) {
			LogManager.getInstance().afficherMessageErreur(
					" Erreur methode getParamJsonEnvoyerReponseFromServeurNodeJs (URISyntaxException) : "
							+ e.getMessage(),
					getClass());
		} catch (Exception e) {

			LogManager.getInstance()
					.afficherMessageErreur(
							" Une erreur est survenue lors da recuperation du param_json pour l'envoie de la reponse : "
									+ e.getMessage() + "\n Json Parameter : " + jsonObject.toString(),
							getClass());
		}
	}

	/**
	 * Posts each piece in order to urlDepotReponse with the initialisation JSON as metadata,
	 * updating a progress window, then emits refresh_nav on the socket. A failed upload stops the
	 * loop, so later pieces are not sent, and the window is disposed in the catch.
	 */
	public void receptionReponse(JSONObject jsonObject, Socket socket) {

		BarreDeProgression barreDeProgression = null;
		try {

			JSONObject initialisationObj = jsonObject.getJSONObject("initialisation");

			LogManager.getInstance().afficherMessageInfo("Debut methode : receptionReponse", getClass());
			// Seven initialisation keys are read up front; a missing one aborts before any window
			// is created.
			Boolean signatureRequise = initialisationObj.getBoolean("signatureRequise");
			final Boolean chiffrementRequis = initialisationObj.getBoolean("chiffrementRequis");
			String urlDepotReponse = initialisationObj.getString("urlDepotReponse");
			String urlModuleValidation = initialisationObj.getString(PARAM_URL_MODULE_VALIDATION);
			String uid = initialisationObj.getString("token");

			String hashTocken = initialisationObj.getString("hashToken");
			final String methodeJavascriptRenvoiResultat = initialisationObj
					.getString("methodeJavascriptRenvoiResultat");

			JSONArray jsonPieces = jsonObject.getJSONArray("pieces");
			// The piece count sets the progress total; with an empty array the window opens, no
			// upload runs, and refresh_nav is still emitted.
			int nombreFichier = jsonPieces.length();

			// Initialiser la barre de progression.
			barreDeProgression = new BarreDeProgression("Barre de progression", nombreFichier);

			ProxyHttpClient proxyHttp = new ProxyHttpClient();
			for (int i = 0; i < nombreFichier; i++) {
				JSONObject fichier = (JSONObject) jsonPieces.get(i);
				String cheminFichier = fichier.getString("cheminFichier");

				File file = new File(cheminFichier);

				// barreprogression
				int progression = i + 1;
				// The counter is one-based, so the second of three files shows (2/3).
				barreDeProgression.setMessageProgressionTraitementFichier(
						"Fichier " + file.getName() + " :(" + progression + "/" + nombreFichier + ")");
				barreDeProgression.incrementerProgressionTraitementFichier();
				barreDeProgression.incrementerProgressionGlobale();
				barreDeProgression.setMessageProgressionGlobale(I18nUtil.get("TRANSFERT_EN_COURS"));
				barreDeProgression.initialiserFichier(false, false, true, true, signatureRequise, 1);

				// put replaces pieces on each pass, so the metadata sent with a file holds only
				// that file's entry, and initialisationObj still holds the last piece afterwards.
				initialisationObj.put("pieces", fichier);
				InputStream inputStream = proxyHttp.callPostFile(urlDepotReponse, file, initialisationObj.toString());

				// A null stream counts as a failed upload: the client's last error is rethrown if
				// it has one, otherwise an IOException naming the file.
				if (inputStream == null) {
					if (proxyHttp.getDerniereErreur() != null) {
						throw proxyHttp.getDerniereErreur();
					}
					throw new IOException("Aucune reponse lors de l'envoi du fichier " + file.getName());
				}
				// The whole response is read into text only to log it, and the stream is closed
				// after reading.
				String json_string = IOUtils.toString(inputStream);
				inputStream.close();
				LogManager.getInstance().afficherMessageInfo(
						"-------------   JSON   ------------------>> " + json_string,
						getClass());

				LogManager.getInstance()
						.afficherMessageInfo("  ------  Ajout Fichier :   -------  :  " + cheminFichier, getClass());

			}

			LogManager.getInstance().afficherMessageInfo("  ------  Fin  ------- ", getClass());

			barreDeProgression.dispose();

			// token and hashToken are put back with the values read at the start before
			// initialisationObj is sent as the refresh payload.
			initialisationObj.put("token", uid);
			initialisationObj.put("hashToken", hashTocken);

			// The socket may have dropped during long uploads, so this waits, checking every 3
			// seconds, before emitting.
			while (!socket.connected()) {
				Thread.sleep(3000);
			}

			socket.emit("refresh_nav", initialisationObj.toString());

		} catch (Exception e) {
			LogManager.getInstance().afficherMessageErreur(
					" Une erreur est survenue lors de l'envoie de la réponse : " + e.getMessage()
							+ "\n Json Parameter : " + jsonObject.toString(),
					getClass());
			LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
			// The null check covers failures that happen before the progress window is created.
			if (barreDeProgression != null) {
				barreDeProgression.dispose();
			}
		}

	}

	/**
	 * Returns the text under param, or empty text after a warning when getString throws; it never
	 * returns null, so callers can call isEmpty on the result directly.
	 */
	public String getParameterAvecMessage(JSONObject params, String param) {
		try {
			return params.getString(param);
		} catch (JSONException e) {
			LogManager.getInstance().afficherMessageWarning(
					"Paramètre non fourni : [" + param + "] => " + e.getMessage(),
					getClass());
		}
		return "";
	}

}
