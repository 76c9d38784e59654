/*
 * Checks that the signature of the response hash still reaches the page when the validation module
 * answers slowly. A local ServeurHttpDeTest stands in for the module: it waits three seconds,
 * forwards each request to the replacement server and relays that server's answer. Once the
 * program ends, exactly one result must be stored. Its XAdES signature must verify against the
 * hash that was sent and fail on a hash that differs by one digit.
 */
package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;
import fr.ralvitia.signature.test.AvecServeurEtAgent;
import fr.ralvitia.signature.test.ProgrammePilote;
import fr.ralvitia.signature.test.ServeurHttpDeTest;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.iharder.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignatureXadesClientTest extends AvecServeurEtAgent {

    /** Le module de validation du serveur de remplacement, qui répond après 3 secondes. */
    private static ServeurHttpDeTest.Reponse moduleLent(ServeurHttpDeTest.Requete requete) {
        try {
            Thread.sleep(3_000);
            // The request is replayed on the same path of the replacement server, with the body
            // re-encoded as ISO-8859-1 from the recorded text.
            HttpURLConnection connexion = (HttpURLConnection) new URL(serveur.url() + requete.chemin).openConnection();
            connexion.setDoOutput(true);
            connexion.setRequestProperty("Content-Type", requete.typeContenu);
            connexion.getOutputStream().write(requete.corps.getBytes(StandardCharsets.ISO_8859_1));
            // Status, content type and body of the replacement server's answer are relayed
            // unchanged, so only the delay differs from a direct call.
            return new ServeurHttpDeTest.Reponse(connexion.getResponseCode(), connexion.getContentType(),
                    new String(connexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void laSignatureDuHashDeLaReponseParvientALaPageMalgreUnModuleLent() throws Exception {
        String empreinte = "0A4D55A8D778E5022FAB701977C5D840BBC486D0";
        try (ServeurHttpDeTest module = new ServeurHttpDeTest(SignatureXadesClientTest::moduleLent)) {
            JSONObject lancement = new JSONObject().put("sha1XmlReponse", empreinte).put("initialisation", serveur.initialisation("sha1")
                    .put("methodeJavascriptRenvoiResultat", "signatureReponse").put("urlModuleValidation", module.url("/validation/module")));
            ProgrammePilote.executer(dossier, pilote, s -> false, "signerSha1XmlReponse", ServeurRemplacement.parametre(lancement));

            // The slow module must actually have been called, otherwise the test would not
            // exercise the delay.
            assertFalse(module.requetes.isEmpty());
            // The result is read with 0 as the wait argument, unlike the 2_000 used elsewhere, and
            // exactly one result is expected.
            List<JSONObject> recus = serveur.resultats("sha1", 1, 0);
            assertEquals(1, recus.size());
            JSONObject recu = recus.get(0);
            assertEquals("signatureReponse", recu.getString("methodeJavascriptRenvoiResultat"));
            assertEquals("sha1XmlReponse", recu.getString("identifiant"));
            // The signature comes back as Base64 of UTF-8 XML and is decoded here with
            // net.iharder.Base64.
            String signature = new String(Base64.decode(recu.getString("signatureHashXml")), StandardCharsets.UTF_8);
            StandardSignatureXadesProcessor verification = new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1);
            assertTrue(verification.verifierConformite(empreinte.getBytes(), signature, false).getSignatureValide());
            // A hash that differs only in its last hex digit must fail, which binds the signature
            // to the exact value sent.
            assertFalse(verification.verifierConformite("0A4D55A8D778E5022FAB701977C5D840BBC486D1".getBytes(), signature, false).getSignatureValide());
        }
    }
}
