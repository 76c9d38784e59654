/*
 * Exercises ProxyHttpClient against a local ServeurHttpDeTest whose handler answers with the
 * request method and the body length, so each return value shows what the client sent. The first
 * test runs a GET, a string PUT, a file PUT and a multipart POST in that order, then inspects the
 * recorded requests by position. The second test covers two kinds of failure. An HTTP error or an
 * unreadable file yields null, with the error kept on the client. An unreachable host throws, and
 * that exception is also kept.
 */
package fr.ralvitia.signature.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.test.ServeurHttpDeTest;
import fr.ralvitia.signature.test.ServeurHttpDeTest.Reponse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyHttpClientTest {

    @TempDir
    File dossier;

    @Test
    void getPutEtPostDeFichier() throws Exception {
        try (ServeurHttpDeTest serveur = new ServeurHttpDeTest(requete -> new Reponse(200, "text/plain",
                requete.methode + " " + requete.corps.length()))) {
            ProxyHttpClient client = new ProxyHttpClient();
            // A GET carries no body, so the echoed length is 0.
            assertEquals("GET 0", client.callGet(serveur.url("/validation/page/")));
            assertEquals("PUT 14", client.callPut(serveur.url("/api.php/ws/signature/update/j"), "{\"a\":\"\\u00e9\"}"));
            File piece = new File(dossier, "piece.txt");
            Files.write(piece.toPath(), "contenu".getBytes(StandardCharsets.UTF_8));
            // The file holds "contenu", which is 7 bytes, so the file PUT sends the raw file as
            // its body.
            assertEquals("PUT 7", client.callPutFichier(serveur.url("/api.php/ws/signature/update/j"), piece));
            assertTrue(IOUtils.toString(client.callPostFile(serveur.url("/depot"), piece, "{\"pieces\":1}"), StandardCharsets.UTF_8).startsWith("POST "));

            // Requests are recorded in arrival order; the POST is the fourth call, so it sits at
            // index 3.
            ServeurHttpDeTest.Requete post = serveur.requetes.get(3);
            // The file part is named "fichier", keeps the file name, and holds the raw content
            // right after the blank line that ends the part headers.
            assertTrue(post.corps.contains("name=\"fichier\"; filename=\"piece.txt\"\r\n\r\ncontenu"));
            assertEquals("{\"pieces\":1}", post.champ("json"));
            assertNull(client.getDerniereErreur());
        }
    }

    @Test
    void lesEchecsSontClassesEtGardes() throws Exception {
        try (ServeurHttpDeTest serveur = new ServeurHttpDeTest(requete -> new Reponse(403, "text/html", "<html>refus</html>"))) {
            ProxyHttpClient client = new ProxyHttpClient();
            assertNull(client.callPut(serveur.url("/api.php/ws/signature/update/j"), "{}"));
            // le classement des échecs est vérifié avec le module de validation (ModuleValidationTest)
            assertNotNull(client.getDerniereErreur());
            // The file was never written, so the multipart POST cannot read it and also returns
            // null.
            assertNull(client.callPostFile(serveur.url("/receptionReponse"), new File(dossier, "absent.txt"), "{}"));
        }
        int portLibre;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // GET below cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            portLibre = socket.getLocalPort();
        }
        ProxyHttpClient client = new ProxyHttpClient();
        ErreurEchange injoignable = assertThrows(ErreurEchange.class, () -> client.callGet("http://127.0.0.1:" + portLibre + "/"));
        assertEquals(ErreurEchange.INJOIGNABLE, injoignable.getCodeErreur());
        // The thrown exception and the kept error must be equal, so callers can read the failure
        // either way.
        assertEquals(injoignable, client.getDerniereErreur());
    }
}
