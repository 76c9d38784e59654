package fr.ralvitia.signature.client;

import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.http.HttpRequest;
import fr.ralvitia.signature.http.JournalEchange;
import fr.ralvitia.signature.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * Appels HTTP vers les serveurs de la plateforme, au travers du proxy du système (voir
 * {@link ProxyDetector}). Chaque échec est classé en {@link ErreurEchange} par
 * {@link JournalEchange} ; les méthodes qui rendent null en cas d'échec gardent l'erreur pour
 * {@link #getDerniereErreur()}.
 * <p>
 * Formulaire de {@link #callPostFile} : le fichier sous le champ "fichier", le JSON sous le champ
 * "json".
 */
public class ProxyHttpClient {

    private ErreurEchange derniereErreur;

    public String callGet(String url) throws IOException {
        try (InputStream flux = callGetFlux(url)) {
            return IOUtils.toString(flux, StandardCharsets.UTF_8);
        }
    }

    public InputStream callGetFlux(String url) throws IOException {
        return executer("GET", url, null, -1);
    }

    /**
     * @return le corps de la réponse, null en cas d'échec.
     */
    public String callPut(String url, String corps) {
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        try (InputStream flux = executer("PUT", url, new java.io.ByteArrayInputStream(octets), octets.length)) {
            return IOUtils.toString(flux, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogManager.getInstance().afficherMessageErreur("Echec du PUT " + JournalEchange.decrireCible("PUT", url) + " : " + e.getMessage(), e, getClass());
            return null;
        }
    }

    public String callPutFichier(String url, File corps) throws IOException {
        try (InputStream fichier = Files.newInputStream(corps.toPath());
             InputStream flux = executer("PUT", url, fichier, corps.length())) {
            return IOUtils.toString(flux, StandardCharsets.UTF_8);
        }
    }

    /**
     * @return le flux de la réponse, null en cas d'échec.
     */
    public InputStream callPostFile(String url, File fichier, String json) {
        try {
            HttpRequest requete = new HttpRequest(new URL(url), true);
            requete.ajouterFichier("fichier", fichier);
            requete.ajouterContenu("json", json);
            return requete.envoyer();
        } catch (Exception e) {
            derniereErreur = ErreurEchange.trouver(e);
            LogManager.getInstance().afficherMessageErreur("Echec de l'envoi du fichier " + fichier.getName() + " : " + e.getMessage(), e, getClass());
            return null;
        }
    }

    public ErreurEchange getDerniereErreur() {
        return derniereErreur;
    }

    /**
     * Envoie la requête et rend le flux de la réponse, qui doit être en 2xx.
     */
    private InputStream executer(String methode, String url, InputStream corps, long longueur) throws IOException {
        long debut = System.currentTimeMillis();
        HttpURLConnection connexion = null;
        try {
            connexion = (HttpURLConnection) new URL(url).openConnection();
            connexion.setRequestMethod(methode);
            if (corps != null) {
                connexion.setDoOutput(true);
                connexion.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connexion.setFixedLengthStreamingMode(longueur);
                try (OutputStream sortie = connexion.getOutputStream()) {
                    IOUtils.copyLarge(corps, sortie);
                }
            }
            InputStream flux = connexion.getInputStream();
            int status = connexion.getResponseCode();
            if (status < 200 || status >= 300) {
                flux.close();
                throw JournalEchange.erreurHttp(connexion, methode, url, status, System.currentTimeMillis() - debut, null, getClass());
            }
            return flux;
        } catch (IOException e) {
            derniereErreur = connexion != null
                    ? JournalEchange.echec(connexion, methode, url, System.currentTimeMillis() - debut, e, getClass())
                    : JournalEchange.erreurReseau(methode, url, System.currentTimeMillis() - debut, e, getClass());
            throw derniereErreur;
        }
    }
}
