/*
 * Turns a JSON string from the validation module into a ReponseSignature. getReponseSignature
 * parses the object and copies each known key, using lireBooleen for flags and lireRepertoires for
 * directory lists. Any JSONException during parsing or a typed read is logged as an error and ends
 * in a null return instead of a partly filled response.
 */
package fr.ralvitia.signature.util;

import fr.ralvitia.json.reponse.Repertoire;
import fr.ralvitia.json.reponse.verification.ReponseSignature;
import fr.ralvitia.signature.logging.LogManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lecture des réponses JSON du module de validation. Les clés suivent les propriétés de
 * {@link ReponseSignature} ; un répertoire est un objet {"nom", "url"}.
 */
public final class ModuleValidationUtil {

    private ModuleValidationUtil() {
    }

    /**
     * @param enrichissement lit aussi la signature enrichie.
     * @return la réponse lue, null si le JSON est illisible.
     */
    public static ReponseSignature getReponseSignature(String json, boolean enrichissement) {
        try {
            JSONObject reponse = new JSONObject(json);
            ReponseSignature reponseSignature = new ReponseSignature();
            // codeRetour is set only when present; a non-numeric value makes getInt throw, which
            // leads to the null return.
            if (reponse.has("codeRetour")) {
                reponseSignature.setCodeRetour(reponse.getInt("codeRetour"));
            }
            reponseSignature.setMessage(reponse.optString("message", null));
            reponseSignature.setDateSignatureValide(lireBooleen(reponse, "dateSignatureValide"));
            reponseSignature.setPeriodiciteValide(lireBooleen(reponse, "periodiciteValide"));
            reponseSignature.setChaineDeCertificationValide(lireBooleen(reponse, "chaineDeCertificationValide"));
            reponseSignature.setAbsenceRevocationCRL(lireBooleen(reponse, "absenceRevocationCRL"));
            reponseSignature.setRepertoiresChaineCertification(lireRepertoires(reponse, "repertoiresChaineCertification"));
            reponseSignature.setRepertoiresRevocation(lireRepertoires(reponse, "repertoiresRevocation"));
            // Without enrichissement the enriched signature key is ignored even when the JSON
            // contains it.
            if (enrichissement) {
                reponseSignature.setSignatureXadesServeurEnBase64(reponse.optString("signatureXadesServeurEnBase64", null));
            }
            return reponseSignature;
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageErreur("Réponse du module de validation illisible : " + e.getMessage(), ModuleValidationUtil.class);
            return null;
        }
    }

    private static Boolean lireBooleen(JSONObject reponse, String cle) throws JSONException {
        // A missing key or a JSON null gives null rather than false, so an absent flag stays
        // distinguishable from a negative one; a value such as 3 makes getBoolean throw.
        return reponse.has(cle) && !reponse.isNull(cle) ? reponse.getBoolean(cle) : null;
    }

    private static Set<Repertoire> lireRepertoires(JSONObject reponse, String cle) throws JSONException {
        JSONArray liste = reponse.optJSONArray(cle);
        // A missing key, or a value that is not an array, gives null, while an empty array gives
        // an empty set.
        if (liste == null) {
            return null;
        }
        Set<Repertoire> repertoires = new HashSet<Repertoire>();
        for (int i = 0; i < liste.length(); i++) {
            // An element that is not an object makes getJSONObject throw, so the whole response
            // becomes null; identical entries merge only if Repertoire defines equality.
            JSONObject repertoire = liste.getJSONObject(i);
            repertoires.add(new Repertoire(repertoire.optString("nom", null), repertoire.optString("url", null)));
        }
        return repertoires;
    }
}
