package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;
import fr.ralvitia.signature.test.CertificatsDeTest;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.iharder.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignatureXadesClientTest {

    @TempDir
    File dossier;

    @Test
    void laSignatureDuHashDeLaReponseParvientALaPage() throws Exception {
        AbstractClientApplet.preparerPlusieursTraitements(1000);
        KeyPair signataire = CertificatsDeTest.biCle("Paul Mandataire");
        String empreinte = "0A4D55A8D778E5022FAB701977C5D840BBC486D0";
        try (ServeurRemplacement serveur = new ServeurRemplacement(dossier)) {
            // comme l'action signerSha1XmlReponse
            SignatureXadesClient client = new SignatureXadesClient(new JSONObject().put("initialisation", new JSONObject()
                    .put("hostname", serveur.url()).put("uriSignalisation", "").put("token", "sha1").put("hashToken", "h")
                    .put("methodeJavascriptRenvoiResultat", "signatureReponse").put("urlModuleValidation", "")));
            client.init();
            client.initialiser(client.getParameterAvecMessage("urlModuleValidation"));
            client.ajouterHashFichier("sha1XmlReponse", empreinte, "");
            client.onSelection(signataire);

            JSONObject recu = serveur.resultats(1, 30_000).get(0);
            assertEquals("signatureReponse", recu.getString("methodeJavascriptRenvoiResultat"));
            assertEquals("sha1XmlReponse", recu.getString("identifiant"));
            String signature = new String(Base64.decode(recu.getString("signatureHashXml")), StandardCharsets.UTF_8);
            assertTrue(new StandardSignatureXadesProcessor(null, TypeAlgorithmHash.SHA1)
                    .verifierConformite(empreinte.getBytes(), signature, false).getSignatureValide());
        }
    }
}
