package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.bean.SignaturePadesClient;
import fr.ralvitia.signature.logging.LogManager;

import java.util.Map;

import net.iharder.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Réunit, en mode hash, les signatures PAdES détachées gardées en mémoire par
 * SignaturePadesClient et les fichiers du travail reçu du serveur crypto.
 */
public class JsonSignatureMerger {

    private final JSONObject legacyJson;

    /**
     * @param legacyJson le JSON du travail lu par SignatureServeurCrypto
     */
    public JsonSignatureMerger(JSONObject legacyJson) {
        this.legacyJson = legacyJson;
    }

    /**
     * @return pour chaque fichier du travail signé en PAdES, sous son ID_BLOB :
     *         {"signatureBase64": la signature CMS, "hash": son HASH, "typeSignature": son
     *         TYPE_SIGNATURE}.
     */
    public JSONObject mergeSignaturesInMemory() throws JSONException {
        Map<String, byte[]> signatures = SignaturePadesClient.getAllPadesSignatureBytes();
        // fichiers numérotés "1" à "n", sous "fichiers" ou à la racine du JSON
        JSONObject fichiers = legacyJson.has("fichiers") ? legacyJson.getJSONObject("fichiers") : legacyJson;
        JSONObject resultat = new JSONObject();
        for (int i = 1; fichiers.has(Integer.toString(i)); i++) {
            JSONObject fichier = fichiers.getJSONObject(Integer.toString(i));
            String idBlob = fichier.getString("ID_BLOB");
            byte[] signature = signatures.get(idBlob);
            if (signature != null) {
                JSONObject entree = new JSONObject();
                entree.put("signatureBase64", Base64.encodeBytes(signature));
                entree.put("hash", fichier.getString("HASH"));
                entree.put("typeSignature", fichier.getString("TYPE_SIGNATURE"));
                resultat.put(idBlob, entree);
            }
        }
        LogManager.getInstance().afficherMessageInfo(resultat.length() + " signature(s) PAdES réunie(s)", getClass());
        return resultat;
    }
}
