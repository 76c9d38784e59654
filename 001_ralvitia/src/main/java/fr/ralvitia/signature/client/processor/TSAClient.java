/*
 * Obtains an RFC 3161 timestamp token for a byte array. getTimeStampToken hashes the data, builds
 * a request with a random nonce that asks for the authority's certificate, and passes its encoding
 * to envoyer. envoyer POSTs the request over HTTP and returns the raw response body. The response
 * is then parsed and checked against the request before its token is returned.
 */
package fr.ralvitia.signature.client.processor;

import fr.ralvitia.signature.logging.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Client d'une autorité d'horodatage RFC 3161 : la requête porte sur l'empreinte des données,
 * envoyée en POST HTTP, avec une authentification Basic quand un utilisateur est donné.
 */
public class TSAClient {

    /**
     * Endpoint of the timestamp authority, both opened by envoyer and quoted in log and error
     * messages.
     */
    private final URL url;

    /**
     * Null or empty means the request is sent without an Authorization header.
     */
    private final String utilisateur;

    private final String motDePasse;

    /**
     * Its algorithm name also picks the OID written into the request, so the declared algorithm
     * always matches the hash sent.
     */
    private final MessageDigest digest;

    public TSAClient(URL url, String utilisateur, String motDePasse, MessageDigest digest) {
        this.url = url;
        this.utilisateur = utilisateur;
        this.motDePasse = motDePasse;
        this.digest = digest;
    }

    /**
     * @return le jeton d'horodatage de l'empreinte des données, vérifié contre la requête (empreinte
     *         et nonce).
     */
    public TimeStampToken getTimeStampToken(byte[] donnees) throws IOException, TSPException {
        byte[] empreinte = digest.digest(donnees);

        TimeStampRequestGenerator generateur = new TimeStampRequestGenerator();
        // Asks the authority to put its signing certificate in the token.
        generateur.setCertReq(true);
        // 64 random bits, so a non-negative value below 2^64; validate checks that the response
        // echoes it.
        BigInteger nonce = new BigInteger(64, new SecureRandom());
        TimeStampRequest requete = generateur.generate(
                new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithm()).getAlgorithm(), empreinte, nonce);

        LogManager.getInstance().afficherMessageInfo("Demande d'horodatage à " + url, getClass());
        TimeStampResponse reponse = new TimeStampResponse(envoyer(requete.getEncoded()));
        // Throws TSPException when a granted token does not match the request's imprint or nonce.
        // A rejected response carries no token, so the check below turns it into an error with the
        // status text.
        reponse.validate(requete);
        if (reponse.getTimeStampToken() == null) {
            throw new TSPException("Horodatage refusé par " + url + " : " + reponse.getStatusString());
        }
        return reponse.getTimeStampToken();
    }

    private byte[] envoyer(byte[] requete) throws IOException {
        HttpURLConnection connexion = (HttpURLConnection) url.openConnection();
        connexion.setRequestMethod("POST");
        connexion.setDoOutput(true);
        connexion.setRequestProperty("Content-Type", "application/timestamp-query");
        // Credentials are joined as user:password, encoded in UTF-8 and then Base64.
        if (utilisateur != null && !utilisateur.isEmpty()) {
            String identifiants = utilisateur + ":" + motDePasse;
            connexion.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(identifiants.getBytes(StandardCharsets.UTF_8)));
        }
        // The body is written and its stream closed before getResponseCode, which completes the
        // exchange.
        try (OutputStream sortie = connexion.getOutputStream()) {
            sortie.write(requete);
        }
        int code = connexion.getResponseCode();
        // Any status other than 200, other 2xx codes included, fails here before the body is read.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Réponse HTTP " + code + " de l'autorité d'horodatage " + url);
        }
        try (InputStream entree = connexion.getInputStream()) {
            return IOUtils.toByteArray(entree);
        }
    }
}
