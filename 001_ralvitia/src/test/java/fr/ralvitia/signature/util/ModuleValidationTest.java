/*
 * Runs TransfertUtil, ModuleValidationUtil and MpeTransfertUtil against a local ServeurHttpDeTest
 * whose lambda chooses a reply for each request. The server records requests in arrival order in
 * requetes, so a test can read back the method and form fields of the n-th call. The cases are the
 * date and enrichment exchanges with the validation module, certificate validation, the
 * classification of failed exchanges through ErreurEchange, and the upload of an encrypted block
 * to the deposit endpoint.
 */
package fr.ralvitia.signature.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.json.reponse.Repertoire;
import fr.ralvitia.json.reponse.verification.CodeReponse;
import fr.ralvitia.json.reponse.verification.ReponseSignature;
import fr.ralvitia.signature.applet.mpe.infos.AbstractFichier;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.test.ServeurHttpDeTest;
import fr.ralvitia.signature.test.ServeurHttpDeTest.Reponse;
import fr.ralvitia.signature.validation.TypeEchange;

import org.junit.jupiter.api.Test;

class ModuleValidationTest {

    /**
     * Wraps a body as a status 200 reply with a JSON content type.
     */
    private static Reponse json(String corps) {
        return new Reponse(200, "application/json", corps);
    }

    @Test
    void dateEnrichissementEtVerificationDuModule() throws Exception {
        // The handler tells exchanges apart by the typeEchange field. A date request gets a date
        // reply; any other request gets a full signature reply that echoes the signatureXades
        // field back, so the round trip of the signature can be checked.
        try (ServeurHttpDeTest module = new ServeurHttpDeTest(requete -> {
            if ("RetourDateServeur".equals(requete.champ("typeEchange"))) {
                return json("{\"codeRetour\":0,\"dateISO8601\":\"2026-12-17T10:21:01+01:00\"}");
            }
            return json("{\"codeRetour\":0,\"message\":\"vu\",\"periodiciteValide\":true,\"absenceRevocationCRL\":false,"
                    + "\"repertoiresRevocation\":[{\"nom\":\"CRL\",\"url\":\"http://crl\"}],"
                    + "\"signatureXadesServeurEnBase64\":\"" + requete.champ("signatureXades") + "\"}");
        })) {
            String url = module.url("/validation/module");
            // This is request 0; only the presence of the server date in the returned text is
            // checked.
            String date = TransfertUtil.recupererDateModuleValidation(url);
            assertTrue(date.contains("2026-12-17T10:21:01+01:00"));

            // The enrichment call is request 1, hence requetes.get(1); the null origineItem is not
            // sent at all, so champ returns null for it.
            String reponse = TransfertUtil.envoyerAuModuleValidation(url, "PHNpZy8+", TypeEchange.EnrichissementSignature,
                    TypeAlgorithmHash.SHA1, "plateforme", "organisme", null, "contexte");
            ServeurHttpDeTest.Requete recue = module.requetes.get(1);
            assertEquals("POST", recue.methode);
            assertEquals("SHA1", recue.champ("typeAlgorithmHash"));
            assertEquals("organisme", recue.champ("origineOrganisme"));
            assertNull(recue.champ("origineItem"));

            // With true the server's XAdES signature is kept, here the very "PHNpZy8+" that was
            // sent and echoed; with false, as checked further down, it comes back null.
            ReponseSignature enrichie = ModuleValidationUtil.getReponseSignature(reponse, true);
            assertEquals(CodeReponse.Ok.getCode(), enrichie.getCodeRetour());
            assertEquals("PHNpZy8+", enrichie.getSignatureXadesServeurEnBase64());
            assertTrue(enrichie.getPeriodiciteValide());
            assertFalse(enrichie.getAbsenceRevocationCRL());
            // A field missing from the JSON, such as dateSignatureValide, reads as null rather
            // than false.
            assertNull(enrichie.getDateSignatureValide());
            assertEquals(1, enrichie.getRepertoiresRevocation().size());
            Repertoire crl = enrichie.getRepertoiresRevocation().iterator().next();
            assertEquals("CRL", crl.getNom());
            assertEquals("http://crl", crl.getUrl());
            assertNull(ModuleValidationUtil.getReponseSignature(reponse, false).getSignatureXadesServeurEnBase64());

            // Certificate validation is request 2 and carries the certificate text in the
            // "certificat" field.
            TransfertUtil.validerCertificat(url, "MIIB");
            assertEquals("MIIB", module.requetes.get(2).champ("certificat"));
        }
        // A body that is not JSON yields null instead of an exception.
        assertNull(ModuleValidationUtil.getReponseSignature("<html>", false));
    }

    @Test
    void lesEchecsDuModuleGardentLeurClassement() throws Exception {
        // Paths containing "html" get a 200 HTML page with a request ID in it; every other path
        // gets a 503.
        try (ServeurHttpDeTest module = new ServeurHttpDeTest(requete -> requete.chemin.contains("html")
                ? new Reponse(200, "text/html", "<html><body>Request ID: AB12-CD34</body></html>")
                : new Reponse(503, "text/plain", "indisponible"))) {
            TransfertExecutionException indisponible = assertThrows(TransfertExecutionException.class,
                    () -> TransfertUtil.recupererDateModuleValidation(module.url("/validation/module")));
            // A 503 becomes a TransfertExecutionException whose ErreurEchange code is "HTTP-"
            // followed by the status, here "HTTP-503".
            assertEquals("HTTP-503", ErreurEchange.trouver(indisponible).getCodeErreur());
            TransfertExecutionException html = assertThrows(TransfertExecutionException.class,
                    () -> TransfertUtil.recupererDateModuleValidation(module.url("/validation/html")));
            // A 200 that carries an HTML page instead of the expected reply is classed
            // HTTP_200_INVALIDE, and the ID after "Request ID:" is kept as idBlocage.
            assertEquals(ErreurEchange.HTTP_200_INVALIDE, ErreurEchange.trouver(html).getCodeErreur());
            assertEquals("AB12-CD34", ErreurEchange.trouver(html).getIdBlocage());
        }
    }

    @Test
    void envoiDUnBlocChiffreAuDepot() throws Exception {
        // AbstractFichier is abstract, so an empty anonymous subclass is used; the second argument
        // ends up as numeroLot "3" and the fourth as identifiant "piece-7".
        AbstractFichier piece = new AbstractFichier(2, 3, 1, "piece-7", "PRI", "depot") {
        };
        // Only paths under /receptionReponse are accepted; any other path gets a 404.
        try (ServeurHttpDeTest depot = new ServeurHttpDeTest(requete -> requete.chemin.startsWith("/receptionReponse")
                ? new Reponse(200, "text/plain", "OK\n") : new Reponse(404, "text/plain", ""))) {
            // The reply "OK\n" comes back trimmed to "OK". Block number 2 is sent both as
            // numeroBloc and in the file name "bloc2", with the Base64 content unchanged in the
            // multipart body.
            assertEquals("OK", MpeTransfertUtil.envoyerBlocChiffre(depot.url("/receptionReponse/bloc"), "jeton", piece, 2, "QkxPQw=="));
            ServeurHttpDeTest.Requete recue = depot.requetes.get(0);
            assertEquals("piece-7", recue.champ("identifiant"));
            assertEquals("3", recue.champ("numeroLot"));
            assertEquals("2", recue.champ("numeroBloc"));
            assertTrue(recue.corps.contains("name=\"bloc\"; filename=\"bloc2\"\r\n\r\nQkxPQw=="));

            // A refused upload raises TransfertExecutionException with the status in its code,
            // here "HTTP-404".
            TransfertExecutionException refus = assertThrows(TransfertExecutionException.class,
                    () -> MpeTransfertUtil.envoyerBlocChiffre(depot.url("/ailleurs"), "jeton", piece, 1, "QQ=="));
            assertEquals("HTTP-404", ErreurEchange.trouver(refus).getCodeErreur());
        }
    }
}
