package fr.ralvitia.signature.util;

import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.http.HttpRequest;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.validation.TypeEchange;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Échanges avec le module de validation : un formulaire multipart envoyé en POST à son URL, avec
 * le champ "typeEchange" (nom d'un {@link TypeEchange}), et selon l'échange "signatureXades"
 * (Base64), "typeAlgorithmHash", les quatre champs d'origine, ou "certificat" (Base64 DER) seul.
 * Le module répond en JSON (voir {@link ModuleValidationUtil}).
 */
public final class TransfertUtil {

    private TransfertUtil() {
    }

    /**
     * @return la réponse JSON : codeRetour et dateISO8601.
     */
    public static String recupererDateModuleValidation(String urlModuleValidation) throws TransfertExecutionException {
        return envoyer(urlModuleValidation, "typeEchange", TypeEchange.RetourDateServeur.name());
    }

    public static String envoyerAuModuleValidation(String urlModuleValidation, String signatureXadesBase64, TypeEchange typeEchange,
            TypeAlgorithmHash typeAlgorithmHash, String originePlateforme, String origineOrganisme, String origineItem,
            String origineContexteMetier) throws TransfertExecutionException {
        return envoyer(urlModuleValidation, "typeEchange", typeEchange.name(), "signatureXades", signatureXadesBase64,
                "typeAlgorithmHash", typeAlgorithmHash.name(), "originePlateforme", originePlateforme,
                "origineOrganisme", origineOrganisme, "origineItem", origineItem, "origineContexteMetier", origineContexteMetier);
    }

    public static String validerCertificat(String urlModuleValidation, String certificatBase64) throws TransfertExecutionException {
        return envoyer(urlModuleValidation, "certificat", certificatBase64);
    }

    /**
     * Envoie les champs (nom, valeur, ...) ; les valeurs nulles sont omises.
     */
    private static String envoyer(String url, String... champs) throws TransfertExecutionException {
        LogManager.getInstance().afficherMessageInfo("Appel du module de validation : POST " + url + " " + champs[1], TransfertUtil.class);
        try {
            HttpRequest requete = new HttpRequest(new URL(url), true);
            for (int i = 0; i < champs.length; i += 2) {
                if (champs[i + 1] != null) {
                    requete.ajouterContenu(champs[i], champs[i + 1]);
                }
            }
            try (InputStream reponse = requete.envoyer()) {
                return IOUtils.toString(reponse, StandardCharsets.UTF_8);
            } finally {
                requete.deconnecter();
            }
        } catch (Exception e) {
            throw new TransfertExecutionException("Echec de l'échange avec le module de validation " + url + " : " + e.getMessage(), e);
        }
    }
}
