package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.bean.SignaturePadesClient;
import fr.ralvitia.signature.client.srvcrypto.SignatureMixteApplet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a signing job by token, queues its files on a SignatureMixteApplet and runs it. The
 * result goes to the matching update URL.
 */
public class SignatureServeurCrypto {

	private String url;
	private String jeton;


	public SignatureServeurCrypto(String url, String jeton) {
		this.url = url;
		this.jeton = jeton;
	}

	public void processSign() {
		// If the fetch yields null, signer throws inside its own try, so nothing is signed.
		JSONObject jsonObject = getJsonFromServer();

		signer(jsonObject);

	}


	/**
	 * Returns null for an empty response or JSON that cannot be parsed.
	 */
	public JSONObject getJsonFromServer() {
		try {
			ProxyHttpClient proxyHttp = new ProxyHttpClient();
			String json_string = proxyHttp.callGet(url + "/api.php/ws/signature/get/" + jeton);

			// le contenu n'est pas affiche car il peut contenir des identifiants d'horodatage
			System.out.println("-------------   JSON   ------------------>> ");
			if (json_string != null && !json_string.isEmpty()) {
				JSONObject jsonObject = new JSONObject(json_string);
				return jsonObject;
			}


		} catch (JSONException e) {
			System.out.println("-------------   Erreur récupération JSON   ------------------ ");
			e.printStackTrace();
		}
		return null;
	}


	public void signer(JSONObject jsonObject) {

		try {

			System.out.println("-------------  debut methode : SignatureClient   -------------------");
			SignatureMixteApplet signApplet = new SignatureMixteApplet();
			signApplet.setLocale("fr");
			signApplet.init();
			// The result is posted to the update endpoint for the same token used to fetch the
			// job.
			signApplet.setUrlServeur(url+"/api.php/ws/signature/update/"+jeton);

			// image de la signature
			String imageSignature="";
			if(jsonObject.has("imageSignature")){
				imageSignature=jsonObject.getString("imageSignature");
			}
			//infos de la timestamp
			if(jsonObject.has("TIME_STAMPING")){
				JSONObject infosTimeStamping=jsonObject.getJSONObject("TIME_STAMPING");
				signApplet.signaturePadesClient=new SignaturePadesClient(infosTimeStamping.getString("URL_TIMESTAMP"),infosTimeStamping.getString("LOGIN"),infosTimeStamping.getString("PASSWORD"));
			}else{
				signApplet.signaturePadesClient=new SignaturePadesClient();
			}

			boolean initialiseXades = false;

			// Files are read under keys "1", "2", … up to the total key count. With
			// "imageSignature", "1" and "2", keys "1" to "3" are tried.
			for (int i = 1; i<=jsonObject.length(); i++) {

				// les cles non numeriques (image, horodatage) comptent dans length()
				if (!jsonObject.has(Integer.toString(i))) {
					continue;
				}
				JSONObject fichier = jsonObject.getJSONObject(Integer.toString(i));
				String idBlob = fichier.getString("ID_BLOB");
				String typeSignature = fichier.getString("TYPE_SIGNATURE");

				// Xades setup runs once, before the first Xades hash is added. A type containing
				// both "Xades" and "Pades" is added both ways.
				if(typeSignature.contains("Xades") && !initialiseXades){
					signApplet.initialiserSignatureXades();
					initialiseXades = true;
				}
				if (typeSignature.contains("Xades")) {
					String nomFichier = fichier.getString("NOM_FICHIER");
					String hashFichier = fichier.getString("HASH");
					signApplet.ajouterHashFichier(idBlob, hashFichier, nomFichier);
				}

				if (typeSignature.contains("Pades")) {
					String contenuBase64 = fichier.getString("CONTENU_BASE64");
					String typePosition = "pdf";
					String signataire = "";
					String dateSignature = "";
					String styleSignature = "standard";
					// The default box runs from (10,10) to (210,60) on page 1.
					float x1 = 10, x2 = 210, y1 = 10, y2 = 60;
					Integer page = 1;
					if(fichier.has("STYLE_SIGNATURE")){
						styleSignature=fichier.getString("STYLE_SIGNATURE");
					}
					if (fichier.has("INFOS_SIGNATURE")) {
						JSONObject infosSignature = fichier.getJSONObject("INFOS_SIGNATURE");
						if(infosSignature.has("signataire")){
							signataire=infosSignature.getString("signataire");
						}
						if(infosSignature.has("dateSignature")){
							dateSignature=infosSignature.getString("dateSignature");
						}
						// "position" is required once INFOS_SIGNATURE is present. Without it, the
						// exception aborts the whole run, not just this file.
						JSONObject infosPosition = infosSignature.getJSONObject("position");
						// A coordinate keeps its default when it is missing, empty or the text
						// "null".
						if(infosPosition.has("basseX") && !infosPosition.getString("basseX").isEmpty() && !"null".equals(infosPosition.getString("basseX"))){
							x1= (float)infosPosition.getDouble("basseX");
						}
						if(infosPosition.has("hauteX") && !infosPosition.getString("hauteX").isEmpty() && !"null".equals(infosPosition.getString("hauteX"))){
							x2=(float)infosPosition.getDouble("hauteX");
						}
						if(infosPosition.has("basseY") && !infosPosition.getString("basseY").isEmpty() && !"null".equals(infosPosition.getString("basseY"))){
							y1=(float)infosPosition.getDouble("basseY");
						}
						if(infosPosition.has("hauteY") && !infosPosition.getString("hauteY").isEmpty() && !"null".equals(infosPosition.getString("hauteY"))){
							y2=(float)infosPosition.getDouble("hauteY");
						}
						if(infosSignature.has("page")){
							page=infosSignature.getInt("page");
						}
						if(infosPosition.has("typePosition")){
							typePosition=infosPosition.getString("typePosition");
						}
						// All four coordinates at 0 force an invisible signature, overriding
						// STYLE_SIGNATURE. The defaults alone never reach this.
						if(x1==0 && x2==0 && y1==0 && y2==0){
							styleSignature="invisible";
						}
					}
					signApplet.ajouterPadesFichier(idBlob, contenuBase64, signataire, dateSignature, imageSignature, x1, y1, x2, y2, page, typePosition,styleSignature);
				}

				System.out.println("  ------  Ajout Fichier : -------  :  " + idBlob);

			}


			signApplet.ajouterRestrictionTypeCertificatSignatureElectronique();
			// Runs only after every file has been queued and the certificate restriction has been
			// added.
			signApplet.executer();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
