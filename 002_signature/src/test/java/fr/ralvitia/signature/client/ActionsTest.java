/*
 * Runs page actions end to end: each test gives an action name and a Base64 JSON parameter to
 * ProgrammePilote.executer in the shared folder, then checks the program's output text and what
 * the replacement server recorded for a token. The server, the folder and the running agent come
 * from AvecServeurEtAgent, so every test uses a distinct token to keep its results apart. The
 * server's initialisation(token) JSON gets extra keys such as the result method. Replies are read
 * back with resultats(token, count, wait in milliseconds). A wait of 0 asks only for what is
 * already there.
 */
package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.test.AvecServeurEtAgent;
import fr.ralvitia.signature.test.ProgrammePilote;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Les actions de la page lancées comme par le navigateur (java ... 'ralvitiaSign:ACTION#...'),
 * contre le serveur de remplacement.
 */
class ActionsTest extends AvecServeurEtAgent {

    /**
     * The checked exception is wrapped because this method is used inside a lambda that cannot
     * throw checked exceptions.
     */
    private boolean recu(String token) {
        try {
            return !serveur.resultats(token, 1, 0).isEmpty();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a checkVersion request: the version to compare, a download URL on the server, and an
     * initialisation whose result method is "versionCompatible".
     */
    private JSONObject versionDemandee(String token, String version) throws Exception {
        return new JSONObject().put("version", version).put("urlTelechargement", serveur.url() + "/telechargement")
                .put("initialisation", serveur.initialisation(token).put("methodeJavascriptRenvoiResultat", "versionCompatible"));
    }

    @Test
    void verificationDeLaVersion() throws Exception {
        // With the program's own version, the output says compatible and a reply reaches the
        // server within 5 s.
        String sortie = ProgrammePilote.executer(dossier, Map.of(), s -> false, "checkVersion",
                ServeurRemplacement.parametre(versionDemandee("version", MainApplication.version)));
        assertTrue(sortie.contains("MESSAGE : La version de l'outil de signature est compatible"), sortie);
        assertEquals("versionCompatible", serveur.resultats("version", 1, 5_000).get(0).getString("methodeJavascriptRenvoiResultat"));

        // An older version such as "4.0.0" only produces a message in the output. The empty result
        // below proves nothing was sent for that token.
        sortie = ProgrammePilote.executer(dossier, Map.of(), s -> s.contains("MESSAGE"), "checkVersion",
                ServeurRemplacement.parametre(versionDemandee("ancienne", "4.0.0")));
        assertTrue(sortie.contains("n'est pas compatible avec la platforme, merci de Télécharger la dernière version ici"), sortie);
        assertTrue(serveur.resultats("ancienne", 1, 1_000).isEmpty());
    }

    @Test
    void diagnosticDuPoste() throws Exception {
        // testerConfiguration receives its own initialisation plus a checkVersion request as a
        // JSON string. That makes two replies under the same token, and the diagnostic is the one
        // that carries "versionOutil".
        JSONObject lancement = new JSONObject().put("initialisation", serveur.initialisation("diagnostic")
                .put("methodeJavascriptRenvoiResultat", "diagnostic"))
                .put("jsonCheckVersion", versionDemandee("diagnostic", MainApplication.version).toString());
        ProgrammePilote.executer(dossier, Map.of(), s -> false, "testerConfiguration", ServeurRemplacement.parametre(lancement));
        List<JSONObject> recus = serveur.resultats("diagnostic", 2, 5_000);
        assertEquals(2, recus.size());
        JSONObject diagnostic = recus.stream().filter(r -> r.has("versionOutil")).findFirst().get();
        assertEquals(MainApplication.version, diagnostic.getString("versionOutil"));
        // On this test machine the reported store is PKCS12.
        assertEquals("PKCS12", diagnostic.getString("magasin"));
        assertTrue(diagnostic.getBoolean("javaCompatible"));
    }

    @Test
    void generationDUneBiCleSurCePoste() throws Exception {
        JSONObject demande = new JSONObject().put("subjectCN", "Agent Chiffrement").put("issuerCN", "Agent Chiffrement")
                .put("password", "secret").put("alias", "bicle").put("validityDays", 30)
                .put("identifiantCertificateField", "champCertificat").put("identifiantSaveCertificateBtn", "boutonEnregistrer")
                .put("initialisation", serveur.initialisation("bicles"));
        // This action's parameter is built by hand: the JSON is encoded as UTF-8 and then Base64,
        // not passed through ServeurRemplacement.parametre.
        ProgrammePilote.executer(dossier, Map.of(), s -> false, "generationBiCles",
                Base64.getEncoder().encodeToString(demande.toString().getBytes(StandardCharsets.UTF_8)));
        // la bi-clé est produite, mais le magasin Windows n'existe pas ici
        JSONObject recu = serveur.resultats("bicles", 1, 5_000).get(0);
        assertEquals("erreurGenerationBiCle", recu.getString("methodeJavascriptRenvoiResultat"));
        assertEquals("installation", recu.getString("error"));

        // une demande incomplète est refusée d'emblée, avec son erreur de paramètre
        demande.remove("validityDays");
        // A fresh token keeps the first run's reply from hiding a wrongly sent one.
        demande.put("initialisation", serveur.initialisation("bicles-incomplete"));
        String sortie = ProgrammePilote.executer(dossier, Map.of(), s -> false, "generationBiCles",
                Base64.getEncoder().encodeToString(demande.toString().getBytes(StandardCharsets.UTF_8)));
        // The missing key shows up as the org.json error text in the output, and no reply is sent.
        assertTrue(sortie.contains("MESSAGE : JSONObject[\"validityDays\"] not found."), sortie);
        assertTrue(serveur.resultats("bicles-incomplete", 1, 2_000).isEmpty());
    }

    @Test
    void envoiDesPieces() throws Exception {
        File piece1 = new File(dossier, "memoire.pdf");
        File piece2 = new File(dossier, "annexe.pdf");
        Files.write(piece1.toPath(), "mémoire technique".getBytes(StandardCharsets.UTF_8));
        Files.write(piece2.toPath(), "annexe".getBytes(StandardCharsets.UTF_8));
        // The job holding both pieces is deposited on the server before the action starts. With
        // signature and encryption off, the files are sent as they are.
        serveur.deposerTravail("pieces", new JSONObject()
                .put("initialisation", serveur.initialisation("pieces").put("signatureRequise", false).put("chiffrementRequis", false)
                        .put("urlDepotReponse", serveur.url() + "/receptionReponse/pieces")
                        .put("methodeJavascriptRenvoiResultat", "piecesEnvoyees"))
                .put("pieces", new JSONArray().put(new JSONObject().put("cheminFichier", piece1.getPath()))
                        .put(new JSONObject().put("cheminFichier", piece2.getPath()))));
        // The action itself gets only the initialisation. The condition passed here polls the
        // server for a reply on "pieces".
        ProgrammePilote.executer(dossier, Map.of(), s -> recu("pieces"), "envoyerPieces",
                ServeurRemplacement.parametre(new JSONObject().put("initialisation", serveur.initialisation("pieces"))));

        JSONObject recu = serveur.resultats("pieces", 1, 0).get(0);
        assertEquals("piecesEnvoyees", recu.getString("methodeJavascriptRenvoiResultat"));
        // The reply to the page names the second piece, while the server's depot.jsonl holds one
        // line per uploaded piece.
        assertEquals(piece2.getPath(), recu.getJSONObject("pieces").getString("cheminFichier"));
        List<String> depots = Files.readAllLines(new File(serveur.dossier, "depot.jsonl").toPath());
        assertEquals(2, depots.size());
        JSONObject premier = new JSONObject(depots.get(0));
        // The first upload keeps the file content byte for byte, and its "json" field names the
        // first piece.
        assertEquals("mémoire technique", new String(Files.readAllBytes(new File(premier.getJSONObject("fichiers").getString("fichier")).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(piece1.getPath(), new JSONObject(premier.getJSONObject("champs").getString("json")).getJSONObject("pieces").getString("cheminFichier"));
    }

    @Test
    void lancementsIncomplets() throws Exception {
        LoggerFactory.setNomLogger(MainApplication.NOM_LOGGER);
        // The log size is taken before starting, so only lines appended by this test are read
        // back.
        long debut = LoggerFactory.getFichier().length();
        // Both entry points are called directly with incomplete input: no arguments at all, and a
        // checkVersion JSON without "initialisation". Both are expected to end in SEVERE log
        // lines.
        MainApplication.main(new String[0]);
        new MpeOutilCrypto(new String[] {"checkVersion", Base64.getEncoder().encodeToString("{\"version\":\"5.0.5\"}".getBytes())});
        byte[] octets = Files.readAllBytes(LoggerFactory.getFichier().toPath());
        String journal = new String(octets, (int) debut, octets.length - (int) debut, StandardCharsets.UTF_8);
        assertTrue(journal.contains("SEVERE  [fr.ralvitia.signature.client.MainApplication] Aucun argument fourni"), journal);
        assertTrue(journal.contains("SEVERE  [fr.ralvitia.signature.client.MpeOutilCrypto] JSONObject[\"initialisation\"] not found"), journal);
    }
}
