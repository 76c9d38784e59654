package fr.ralvitia.signature.client.srvcrypto;

import fr.ralvitia.signature.applet.bean.SignatureHashFichier;
import fr.ralvitia.signature.client.AbstractInfosModuleValidationApplet;
import fr.ralvitia.signature.client.ProxyHttpClient;
import fr.ralvitia.signature.client.bean.SignaturePadesClient;
import fr.ralvitia.signature.client.bean.SignaturePadesFichier;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosVerificationCertificat;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applet de signature mixte Xades et Pades.
 * 
 * 
 */

public class SignatureMixteApplet extends AbstractInfosModuleValidationApplet {
	private static final String NOM_LOGGER = "SignatureMixteXadesPadesApplet";
	private static final String PARAM_TYPE_HASH = "typeHash";
	public SignaturePadesClient signaturePadesClient;
	
	protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT = "methodeJavascriptFinTraitement";

	static {
		// En cas de modification du nom du logger il faut le mettre à jour ici
		LoggerFactory.setNomLogger(NOM_LOGGER);
	}

	/**
	 * Propriété qui conserve le type d'algorithme à appliquer pour les hash
	 */
	private TypeAlgorithmHash typeHash = TypeAlgorithmHash.SHA1;
	/**
	 * Empreinte à signer.
	 */
	private final Map<String, SignatureHashFichier> empreintesEnAttentes = new HashMap<String, SignatureHashFichier>();
	/**
	 * Fichiers pdf à signer en Pades. Clé : l'identifiant, la Valeur : l'objet
	 * contenant les informations nécessaires à la signature
	 */
	private final Map<String, SignaturePadesFichier> pdfEnAttentes = new HashMap<String, SignaturePadesFichier>();
	/**
	 * True si la partie xades est demandée.
	 */
	private boolean signatureXades;
	private StandardSignatureXadesProcessor signatureXadesProcessor;
	/**
	 * True si la partie pades est demandée.
	 */
	private boolean signaturePades;

	/**
	 * URL du serveur 
	 */
	private String url;
	
	/**
	 * Méthode à appeler lorsque le traitement est terminé
	 */
	protected String methodeJavascriptFinTraitement;	
	
	/**
	 * Constructeur
	 */
	public SignatureMixteApplet() {
		super(null);
	}

	/**
	 * Mutateur de l'URL
	 * 
	 * @param url
	 */
	public void setUrlServeur(String url){
		this.url = url;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getParameterAvecMessage(String name) {
		String param1;

		param1 = "fr";

		return param1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() {

		super.init();

		String typeHash = getParameterAvecMessage(PARAM_TYPE_HASH);

		setTypeHash(typeHash);
		
		setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));
		appellerMethodeJavascript(methodeJavascriptFinAttente);
		
		LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", this.getClass());
	}

	@Override
	protected void initialiserGui() throws Throwable {
		LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramétres", this.getClass());

		if (signatureXades || signaturePades) {
			if (aliasSearched != null) {
				onSelection(aliasSearched);
			} else {
				selectionnerCertificat();
			}
		}
	}

	@Override
	protected void onSelection(KeyPair keyPairSignature) throws ExecutionException {
		PrivateKey privateKey = keyPairSignature.getPrivateKey();
		Certificate certificat = keyPairSignature.getCertificate();

		try {
			if (signatureXades) {
				System.out.println("-------------   Signature Xades   ------------------ ");
				
				if (!empreintesEnAttentes.isEmpty()) {
					String identifiant;
					for (Iterator<String> iter = empreintesEnAttentes.keySet().iterator(); iter.hasNext();) {
						identifiant = (String) iter.next();
						SignatureHashFichier signatureHashFichier = empreintesEnAttentes.get(identifiant);
						signerHashFichier(signatureHashFichier, keyPairSignature);
					}
				}
			}

			if (signaturePades) {
				System.out.println("-------------   Signature Pades   ------------------ ");
				
				String identifiant;
				LogManager.getInstance().afficherMessageInfo("Mode Pades : Memoire", this.getClass());
				SignaturePadesFichier signaturepadesFichier;
				for (Iterator<String> iter = pdfEnAttentes.keySet().iterator(); iter.hasNext();) {
					identifiant = (String) iter.next();
					signaturepadesFichier = pdfEnAttentes.get(identifiant);

					InputStream inputStreamSource = null;
					File fichierDestination = null;
					OutputStream outputStreamDestination = null;

					try {
						byte[] contenuFichierSource = Base64.decode(signaturepadesFichier.getContenuBase64());
						inputStreamSource = new ByteArrayInputStream(contenuFichierSource);
						fichierDestination = File.createTempFile("fichier_pdf_applet_signature_pades", ".pdf");
						outputStreamDestination = new FileOutputStream(fichierDestination);
					} catch (IOException e) {
						throw new ExecutionException("Une Erreur est survenue lors du traitement du fichier devant être signé en Pades", e);
					}

					if (inputStreamSource != null && outputStreamDestination != null) {

						String cn = CertificatUtil.getCN(keyPairSignature.getCertificate().getSubjectX500Principal());

						// Nous construisons la signature avec les donnees passees en parametres
						String signatureTexte = I18nUtil.get("SIGNATURE_PADES_MESSAGE_SIGNATAIRE");

						if (!Util.estVide(signaturepadesFichier.getTypeSignataire())) {
							// line break before the signer type
							signatureTexte += "\n";
							signatureTexte += signaturepadesFichier.getTypeSignataire();
						}

						// Line break before the CN of the signer
						signatureTexte += "\n";
						signatureTexte += (cn != null ? cn : "");

						if (!Util.estVide(signaturepadesFichier.getSignatureDatePades())) {
							// Line break only between signer info and date
							signatureTexte += "\n";
							signatureTexte += I18nUtil.get("SIGNATURE_PADES_MESSAGE_DATE") + " " + signaturepadesFichier.getSignatureDatePades();
						}

						try {

							SignaturePadesClient.signerFichierPdf(inputStreamSource, outputStreamDestination, certificat, privateKey, signaturepadesFichier.getPositionSignaturePades(), null, null, signatureTexte,
									!Util.estVide(signaturepadesFichier.getSignatureDatePades()), signaturepadesFichier.getStyleSignature(), signaturepadesFichier.getImageSignature(), signaturepadesFichier.getIndexPage(),
									signaturepadesFichier.getTypePosition());

							inputStreamSource.close();
							outputStreamDestination.close();

							LogManager.getInstance().afficherMessageInfo("Fin de la signature du fichier PDF se trouvant : " + fichierDestination.getAbsolutePath(), this.getClass());
							// Récupération du contenu du pdf signé
							signaturepadesFichier.setContenuBase64Signe(net.iharder.Base64.encodeFromFile(fichierDestination.getAbsolutePath()));
						} catch (IOException e) {
							throw new ExecutionException("Une erreur est survenue lors de la tentative de création de la signature Pades", e);
						}
					}

				}

			}
		} finally {
			System.out.println("-------------   Transfert vers serveur   ------------------ ");
			putResultToServer(keyPairSignature.getCertificate());
		}
	}

	/**
	 * Signer l'empreinte.
	 * 
	 * @param signatureHashFichier
	 *            la signature hash fichier
	 * @param keyPairSignature
	 *            le certificat
	 * @throws SignatureExecutionException
	 *             en cas d'erreur
	 */
	private void signerHashFichier(SignatureHashFichier signatureHashFichier, KeyPair keyPairSignature) throws SignatureExecutionException {
		LogManager.getInstance().afficherMessageInfo("Signature du hash du fichier [" + signatureHashFichier.getHashFichier() + "]", this.getClass());

		// Ajout de la signature Xades
		signatureXadesProcessor.signerEnXades(keyPairSignature, signatureHashFichier);

	}

	/**
	 * Initialiser la signature au format Xades
	 */
	public void initialiserSignatureXades() {
		initialiserXades(null);
	}

	/**
	 * Initialiser la signature au format Xades
	 * 
	 * @param urlModuleValidation
	 *            l'URL du module de validation du certificat
	 */
	public void initialiserXades(String urlModuleValidation) {
		signatureXades = true;
		LogManager.getInstance().afficherMessageInfo("Url module validation : " + urlModuleValidation, this.getClass());
		signatureXadesProcessor = new StandardSignatureXadesProcessor(urlModuleValidation, typeHash);
		empreintesEnAttentes.clear();
	}

	/**
	 * Ajouter un fichier pdf à signer.
	 * 
	 * @param identifiantPdfFichier
	 *            identifiant du fichier pdf
	 * @param contenuFichierPdfEnBase64
	 *            contenu en Base64 du fichier pdf
	 * @param typeSignataire
	 *            le type du signataire
	 * @param signatureDate
	 *            la date de la signature pades
	 * @param imageSignature
	 *            en Base64 de l'image de la signature pades
	 * @param signaturePositionBasseX
	 *            X de la position basse de la signature
	 * @param signaturePositionBasseY
	 *            Y de la position basse de la signature
	 * @param signaturePositionHauteX
	 *            X de la position haute de la signature
	 * @param signaturePositionHauteY
	 *            Y de la position haute de la signature
	 * @param page
	 *            la page ou il faut mettre la signature
	 * @param typePosition
	 *            le type de la position stamp or sign
	 */
	public boolean ajouterPadesFichier(String identifiantPdfFichier, String contenuFichierPdfEnBase64, String typeSignataire, String signatureDate, String imageSignature, float signaturePositionBasseX,
			float signaturePositionBasseY, float signaturePositionHauteX, float signaturePositionHauteY, Integer page, String typePosition, String styleSignature) {

		LogManager.getInstance().afficherMessageInfo("Identifiant du pdf : " + identifiantPdfFichier, this.getClass());
		signaturePades = true;
		try {
			pdfEnAttentes.put(identifiantPdfFichier, new SignaturePadesFichier(contenuFichierPdfEnBase64, typeSignataire, signatureDate, imageSignature, signaturePositionBasseX, signaturePositionBasseY,
					signaturePositionHauteX, signaturePositionHauteY, page, typePosition, styleSignature));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public boolean ajouterHashFichier(String identifiantHashFichier, String hashFichier, String nomFichier) {
		LogManager.getInstance().afficherMessageInfo("Identifiant du hash : " + identifiantHashFichier, this.getClass());
		LogManager.getInstance().afficherMessageInfo("Valeur du hash : " + hashFichier, this.getClass());
		try {
			empreintesEnAttentes.put(identifiantHashFichier, new SignatureHashFichier(nomFichier, hashFichier));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Mutateur du type de Hash
	 */
	public void setTypeHash(String typeHash) {
		if (typeHash != null) {
			try {
				TypeAlgorithmHash typeAlgorithmHash = TypeAlgorithmHash.valueOf(typeHash);
				if (typeAlgorithmHash != null) {
					this.typeHash = typeAlgorithmHash;
				}
			} catch (IllegalArgumentException e) {
				LogManager.getInstance().afficherMessageWarning("Le type de hash spécifié en paramétre n'est pas valide, du coup on utilise le type de hash par defaut : " + this.typeHash, this.getClass());
			}
		}
	}


	/**
	 * Mutateur de la méthode Javascript à appeler à la fin de traitement
	 * 
	 * @param methodeJavascriptFinTraitement
	 */
	public void setMethodeJavascriptFinTraitement(String methodeJavascriptFinTraitement) {
		this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
	}
	


	public void putResultToServer(X509Certificate certificat) {
		JSONObject result = new JSONObject();
		JSONArray fichiers = new JSONArray();
		
		try {
			if (!empreintesEnAttentes.isEmpty()) {
				String identifiant;
				for (Iterator<String> iter = empreintesEnAttentes.keySet().iterator(); iter.hasNext();) {
					identifiant = (String) iter.next();
					SignatureHashFichier signatureHashFichier = empreintesEnAttentes.get(identifiant);
					
					JSONObject fichier = new JSONObject();
					fichier.put("idBlob", identifiant);
					
					try {
						fichier.put("xmlSignature", signatureHashFichier.getContenuSignatureXml());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					fichiers.put(fichier);
				}
			}

			for (Iterator<String> iter = pdfEnAttentes.keySet().iterator(); iter.hasNext();) {
				String identifiant = (String) iter.next();
				SignaturePadesFichier signaturePadesFichier = pdfEnAttentes.get(identifiant);
				
				JSONObject fichier = new JSONObject();
				fichier.put("idBlob", identifiant);
				fichier.put("contenuSignerPades", signaturePadesFichier.getContenuBase64Signe());
				fichiers.put(fichier);
			}

			result.put("fichiers", fichiers);
			
			InfosComplementairesCertificat info = CertificatUtil.extraireInformations(certificat, new InfosVerificationCertificat());
			JSONObject certInfo = new JSONObject();
			certInfo.put("contenuBase64", Base64.encodeObject(certificat.getPublicKey()));
			certInfo.put("serie", certificat.getSerialNumber().toString());
			certInfo.put("signataire", info.getSignataireComplet());
			certInfo.put("emetteur", info.getEmetteur());
			certInfo.put("dateDebPeriodeDeValidite", info.getDateValiditeDu());
			certInfo.put("dateFinPeriodeDeValidite", info.getDateValiditeAu());
			result.put("certificat", certInfo);
			System.out.println("-------------   JSON Result   ------------------>> " + result);
			
			//Création du client Http
			ProxyHttpClient proxyHttp = new ProxyHttpClient();
			
			//Appel de la fonction HttpPut
			String json_string = proxyHttp.callPut(this.url, result.toString());
			if (json_string == null) throw new RuntimeException("Failed : Put HTTP");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("-------------   FIN TRANSFERT   ------------------ ");
		System.exit(0);
	}
	
}
