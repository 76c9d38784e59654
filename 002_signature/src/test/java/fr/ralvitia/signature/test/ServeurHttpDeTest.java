/*
 * Runs a small HTTP server inside the test JVM on a loopback port that the system picks. It
 * records every request in arrival order in the public list and answers each one with the Reponse
 * returned by the function given to the constructor. Tests build the server, point clients at
 * url(path), then read requetes and close it. Request bodies are decoded as ISO-8859-1, so each
 * byte maps to exactly one char. Response bodies are encoded as UTF-8.
 */
package fr.ralvitia.signature.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Serveur HTTP local des tests : chaque requête (méthode, chemin, corps) est gardée, et la
 * réponse vient de la fonction donnée.
 */
public class ServeurHttpDeTest implements AutoCloseable {

    /** Requête reçue. */
    public static class Requete {
        public final String methode;
        public final String chemin;
        public final String corps;
        public final String typeContenu;

        Requete(String methode, String chemin, String corps, String typeContenu) {
            this.methode = methode;
            this.chemin = chemin;
            this.corps = corps;
            this.typeContenu = typeContenu;
        }

        /** Valeur d'un champ texte d'un formulaire multipart. */
        public String champ(String nom) {
            // Finds the multipart part whose header ends with name="nom" followed by the blank
            // line, and takes the text up to the next CRLF plus "--" boundary. For example,
            // ...name="a"\r\n\r\nval\r\n--b gives "val". It returns null when the name is absent,
            // and substring throws when no boundary follows.
            String debut = "name=\"" + nom + "\"\r\n\r\n";
            int i = corps.indexOf(debut);
            return i < 0 ? null : corps.substring(i + debut.length(), corps.indexOf("\r\n--", i + debut.length()));
        }
    }

    /** Réponse à rendre. */
    public static class Reponse {
        final int status;
        final String typeContenu;
        final String corps;

        public Reponse(int status, String typeContenu, String corps) {
            this.status = status;
            this.typeContenu = typeContenu;
            this.corps = corps;
        }
    }

    public final List<Requete> requetes = new ArrayList<>();
    private final HttpServer serveur;

    public ServeurHttpDeTest(Function<Requete, Reponse> reponses) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The single context "/" sends every path to this one handler.
        serveur.createContext("/", (HttpExchange echange) -> {
            Requete requete = new Requete(echange.getRequestMethod(), echange.getRequestURI().toString(),
                    new String(echange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                    echange.getRequestHeaders().getFirst("Content-Type"));
            // The request is recorded before the response function runs, so it is kept even if
            // apply throws.
            requetes.add(requete);
            Reponse reponse = reponses.apply(requete);
            byte[] corps = reponse.corps.getBytes(StandardCharsets.UTF_8);
            echange.getResponseHeaders().add("Content-Type", reponse.typeContenu);
            // Passing -1 tells HttpServer there is no body, while a positive value sends a body of
            // fixed length. An empty corps therefore gives -1 rather than 0, which would mean a
            // chunked body.
            echange.sendResponseHeaders(reponse.status, corps.length == 0 ? -1 : corps.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(corps);
            }
        });
        serveur.start();
    }

    /**
     * Uses the port actually bound, which is only known once the server has been created.
     */
    public String url(String chemin) {
        return "http://127.0.0.1:" + serveur.getAddress().getPort() + chemin;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        serveur.stop(0);
    }
}
