/*
 * Starts the Node stub server for a single test. It prepares the data folder with preparer.sh,
 * reserves a free port, launches serveur.js with its output going to serveur.log, and blocks until
 * that port accepts connections. Tests then give clients url() or initialisation(token), drop jobs
 * with deposerTravail, and poll resultats, which rereads resultats.jsonl on each pass. close ends
 * the Node process.
 */
package fr.ralvitia.signature.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Le serveur de remplacement de stubs/ (node stubs/serveur.js), démarré pour un test sur un port
 * libre avec son propre dossier de données.
 */
public class ServeurRemplacement implements AutoCloseable {

    public final File dossier;
    public final int port;
    private final Process processus;

    public ServeurRemplacement(File dossier) throws Exception {
        this.dossier = dossier;
        File stubs = new File("stubs").getAbsoluteFile();
        // Preparation runs first and must exit with status 0, otherwise executer throws with the
        // script's output.
        executer(new ProcessBuilder("bash", new File(stubs, "preparer.sh").getPath(), dossier.getPath()));
        // Binding a socket to port 0 yields a free port. Closing it right away leaves the port for
        // node to bind.
        try (ServerSocket libre = new ServerSocket(0)) {
            port = libre.getLocalPort();
        }
        // The process's stderr is merged into stdout, and both are written to serveur.log inside
        // the data folder.
        processus = new ProcessBuilder("node", new File(stubs, "serveur.js").getPath(), "--port", String.valueOf(port),
                "--dossier", dossier.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dossier, "serveur.log")).start();
        // Tries to connect every 100 ms for up to 20 seconds. Once the deadline has passed, it
        // throws with the last connection error as the cause.
        long fin = System.currentTimeMillis() + 20_000;
        while (true) {
            // A successful connect shows the server is listening, and the try block closes the
            // test socket at once.
            try (Socket essai = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > fin) {
                    throw new IllegalStateException("Le serveur de remplacement ne répond pas", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** L'initialisation d'un travail adressé à ce serveur, sous le jeton donné. */
    public JSONObject initialisation(String token) throws Exception {
        // hashToken is derived from the token, so token "t1" gives "hash-t1". The other URLs all
        // point back at this server.
        return new JSONObject().put("hostname", url()).put("uriSignalisation", "").put("token", token)
                .put("hashToken", "hash-" + token).put("urlPkcs11LibRefXml", url() + "/pcks11Libs.xml")
                .put("urlModuleValidation", url() + "/validation/module");
    }

    /** Le premier paramètre de lancement : le JSON en Base64, encodé pour une URL. */
    public static String parametre(JSONObject json) throws Exception {
        // Turns the JSON into UTF-8 bytes, then Base64, then URL encoding, which rewrites Base64's
        // +, / and = as %2B, %2F and %3D.
        return java.net.URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(
                json.toString().getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    /** Les refresh_nav reçus sous le jeton donné, attendus jusqu'à en avoir le nombre donné. */
    public List<JSONObject> resultats(String token, int nombre, long delaiMs) throws Exception {
        // Each pass reads all current results through resultats(0, 0), which returns after a
        // single read. It keeps those whose "token" equals the given one. On timeout it returns
        // whatever it found, possibly fewer than nombre, and the do-while makes at least one pass
        // even with a delay of 0.
        long fin = System.currentTimeMillis() + delaiMs;
        List<JSONObject> trouves = new ArrayList<>();
        do {
            trouves.clear();
            for (JSONObject resultat : resultats(0, 0)) {
                if (token.equals(resultat.optString("token"))) {
                    trouves.add(resultat);
                }
            }
            if (trouves.size() >= nombre) {
                break;
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < fin);
        return trouves;
    }

    /** Dépose le travail que le serveur renverra au get_json du jeton donné. */
    public void deposerTravail(String token, JSONObject travail) throws IOException {
        File fichier = new File(dossier, "travaux/" + token + ".json");
        // Creates or overwrites travaux/<token>.json, so depositing twice under the same token
        // keeps only the last job.
        Files.write(fichier.toPath(), travail.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Les refresh_nav reçus, attendus jusqu'à en avoir au moins le nombre donné. */
    public List<JSONObject> resultats(int nombre, long delaiMs) throws Exception {
        // Each line of the file is parsed as one JSON object, and a missing file counts as zero
        // results.
        File fichier = new File(dossier, "resultats.jsonl");
        long fin = System.currentTimeMillis() + delaiMs;
        List<JSONObject> resultats = new ArrayList<>();
        do {
            resultats.clear();
            if (fichier.exists()) {
                for (String ligne : Files.readAllLines(fichier.toPath(), StandardCharsets.UTF_8)) {
                    resultats.add(new JSONObject(ligne));
                }
            }
            if (resultats.size() >= nombre) {
                break;
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < fin);
        return resultats;
    }

    public static void executer(ProcessBuilder commande) throws Exception {
        // Reads the merged output to the end before waitFor, so the child cannot stall on a full
        // pipe. A non-zero exit throws with the command line and that output.
        Process processus = commande.redirectErrorStream(true).start();
        String sortie = new String(processus.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (processus.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", commande.command()) + " : " + sortie);
        }
    }

    @Override
    public void close() {
        // destroy asks the Node process to end and does not wait for it to exit.
        processus.destroy();
    }
}
