/*
 * Computes message digests of files and byte arrays and turns them into hexadecimal. A file is
 * hashed by streaming it through a DigestInputStream into a discarding output, so the digest sees
 * every byte without the content being held in memory. The hexadecimal forms use SHA-1. Every
 * digest is obtained through getMessageDigest, which turns a missing algorithm into an unchecked
 * exception.
 */
package fr.ralvitia.signature.commun.util.io;

import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

/**
 * Empreintes de fichiers et de données ; l'hexadécimal est en majuscules.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static byte[] genererHashShaBinaire(TypeAlgorithmHash typeAlgorithmHash, File fichier) throws IOException {
        MessageDigest empreinte = getMessageDigest(typeAlgorithmHash);
        try (InputStream lecture = new DigestInputStream(Files.newInputStream(fichier.toPath()), empreinte)) {
            // Reading is what feeds the digest; the bytes are discarded, and the stream is closed
            // before digest() runs.
            lecture.transferTo(OutputStream.nullOutputStream());
        }
        return empreinte.digest();
    }

    public static byte[] convertirHexadecimalEnBinaire(String hexadecimal) {
        // Text of odd length or with non-hex characters makes parseHexBinary throw
        // IllegalArgumentException.
        return DatatypeConverter.parseHexBinary(hexadecimal);
    }

    public static String genererHashSha1Hexadecimal(File fichier) throws IOException {
        return DatatypeConverter.printHexBinary(genererHashShaBinaire(TypeAlgorithmHash.SHA1, fichier));
    }

    public static String genererHashSha1Hexadecimal(byte[] donnees) {
        return DatatypeConverter.printHexBinary(getMessageDigest(TypeAlgorithmHash.SHA1).digest(donnees));
    }

    private static MessageDigest getMessageDigest(TypeAlgorithmHash typeAlgorithmHash) {
        try {
            return MessageDigest.getInstance(typeAlgorithmHash.getAlgorithme());
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need not declare it; it arises only when the
            // JVM offers no implementation of the algorithm.
            throw new IllegalStateException(e);
        }
    }
}
