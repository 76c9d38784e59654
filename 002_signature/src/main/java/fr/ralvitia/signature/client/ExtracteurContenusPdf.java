package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.commun.util.FichiersTemporaires;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extrait en flux le contenu des PDF ({@code CONTENU_BASE64}) d'une réponse JSON.
 * Chaque valeur {@code CONTENU_BASE64}, à tout niveau de la structure, est décodée
 * par blocs dans un fichier temporaire et remplacée dans le JSON par une clé de
 * référence ; le registre {@code clé → fichier temporaire} est conservé.
 */
class ExtracteurContenusPdf {

    /** Clé de contenu recherchée, à tout niveau de la structure. */
    static final String CLE_CONTENU = "CONTENU_BASE64";
    private static final String PREFIXE_REFERENCE = "fichier_extrait_";

    /**
     * 65 536 is a multiple of 4, so each full block of base64 characters decodes on its own into
     * 49 152 bytes, and padding can only appear in the last block.
     */
    private static final int TAILLE_BLOC = 64 * 1024;

    /** Fichiers temporaires produits : clé de référence → PDF. */
    private final Map<String, File> fichiers = new HashMap<String, File>();
    /** Somme des tailles décodées. */
    private long tailleTotale;
    /** Flux en cours de lecture. */
    private InputStream source;
    private final byte[] tampon = new byte[TAILLE_BLOC];
    private int position;
    private int limite;

    JSONObject lire(InputStream flux) throws IOException, JSONException {
        this.source = flux;
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        StringBuilder chaine = null;         // non null : une chaîne JSON se lit
        String derniereChaine = null;        // dernière chaîne JSON lue
        boolean echappement = false;
        boolean contenuAttendu = false;      // ":" vu pour CONTENU_BASE64
        int octet;

        while ((octet = lireOctet()) != -1) {
            if (chaine != null) {            // à l'intérieur d'une chaîne JSON
                json.write(octet);
                if (echappement) {
                    echappement = false;
                } else if (octet == '\\') {
                    echappement = true;
                } else if (octet == '"') {
                    derniereChaine = chaine.toString();
                    chaine = null;
                    continue;
                }
                // Only the first 15 characters of a string are kept, one more than
                // "CONTENU_BASE64". That is enough to tell the key from longer strings without
                // holding a whole base64 value in memory.
                if (chaine.length() <= CLE_CONTENU.length()) {
                    chaine.append((char) octet);
                }
                continue;
            }
            if (contenuAttendu) {            // espaces de la syntaxe JSON
                if (octet <= 0x20) {
                    json.write(octet);
                    continue;
                }
                contenuAttendu = false;
                // Only a string value is replaced; null, a number or an object after the key is
                // copied unchanged.
                if (octet == '"') {
                    // la valeur est remplacée par la référence du fichier extrait
                    json.write(('"' + extraireContenu() + '"').getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
            }
            json.write(octet);
            if (octet == '"') {
                chaine = new StringBuilder();
            } else if (octet == ':') {
                contenuAttendu = CLE_CONTENU.equals(derniereChaine);
            }
        }
        // Bytes are copied unchanged, so multibyte UTF-8 characters outside the extracted values
        // survive until this single decode.
        return new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8));
    }

    Map<String, File> getFichiers() {
        return fichiers;
    }

    long getTailleTotale() {
        return tailleTotale;
    }

    void supprimerFichiers() {
        FichiersTemporaires.supprimer(fichiers.values().toArray(new File[0]));
    }

    private String extraireContenu() throws IOException {
        // References run fichier_extrait_0, fichier_extrait_1 and so on. They stay distinct
        // because entries are never removed from the map.
        String reference = PREFIXE_REFERENCE + fichiers.size();
        File fichier = File.createTempFile("fichier_pdf_applet_recu_", ".pdf");
        fichier.deleteOnExit();
        // The file is registered before writing so that supprimerFichiers also deletes a file left
        // half-written by a failed decode.
        fichiers.put(reference, fichier);
        Base64.Decoder decodeur = Base64.getDecoder();
        byte[] bloc = new byte[TAILLE_BLOC];
        int taille = 0;
        try (OutputStream sortie = new BufferedOutputStream(new FileOutputStream(fichier), TAILLE_BLOC)) {
            int octet;
            while ((octet = lireOctetContenu()) != '"') {
                if (octet == '\\') {
                    octet = lireEchappement();
                }
                if (octet <= 0x20) {
                    continue;
                }
                bloc[taille++] = (byte) octet;
                if (taille == bloc.length) {
                    sortie.write(decodeur.decode(bloc));
                    taille = 0;
                }
            }
            if (taille > 0) {
                // le dernier bloc tient compte du padding
                sortie.write(decodeur.decode(Arrays.copyOf(bloc, taille)));
            }
        }
        // The length is read after the stream is closed, once the buffered bytes have reached the
        // file.
        tailleTotale += fichier.length();
        return reference;
    }

    private int lireEchappement() throws IOException {
        int octet = lireOctetContenu();
        switch (octet) {
            case 'b':
            case 'f':
            case 'n':
            case 'r':
            case 't':
                // These escapes stand for control characters. Mapping them to a space makes the
                // decoding loop skip them like any other whitespace.
                return ' ';
            case 'u':
                StringBuilder hexadecimal = new StringBuilder(4);
                for (int i = 0; i < 4; i++) {
                    hexadecimal.append((char) lireOctetContenu());
                }
                return Integer.parseInt(hexadecimal.toString(), 16);
            default:
                return octet;
        }
    }

    private int lireOctetContenu() throws IOException {
        int octet = lireOctet();
        if (octet == -1) {
            // sinon la lecture du contenu ne se terminerait jamais
            throw new EOFException("Réponse du serveur interrompue au milieu du contenu d'un PDF");
        }
        return octet;
    }

    private int lireOctet() throws IOException {
        if (position == limite) {
            limite = source.read(tampon, 0, tampon.length);
            position = 0;
            // A read returning -1 or 0 bytes is treated as the end of the stream.
            if (limite <= 0) {
                limite = 0;
                return -1;
            }
        }
        // Masking keeps bytes 0x80 to 0xFF positive, so they are never taken for the -1 end
        // marker.
        return tampon[position++] & 0xFF;
    }
}
