package fr.ralvitia.signature.commun.util.io;

import fr.ralvitia.signature.client.commun.util.RechercheSignatureXml;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUtil {

    private static final Pattern INDEX_SIGNATURE = Pattern.compile(" - Signature ([0-9]+)\\.xml$", Pattern.CASE_INSENSITIVE);

    private FileUtil() {
    }

    /**
     * @return les octets du fichier à partir de la position donnée.
     */
    public static byte[] lire(File fichier, long position, int longueur) throws IOException {
        try (RandomAccessFile lecture = new RandomAccessFile(fichier, "r")) {
            byte[] bloc = new byte[longueur];
            lecture.seek(position);
            lecture.readFully(bloc);
            return bloc;
        }
    }

    /**
     * @return le dernier fichier de signature XML posé à côté du fichier, null s'il n'y en a aucun.
     */
    public static File getDernierFichierSignatureXML(String cheminFichier) {
        return RechercheSignatureXml.dernierFichierSignatureXml(cheminFichier);
    }

    /**
     * @return le rang de la prochaine signature XML du fichier : 1 de plus que le dernier, 1 s'il
     * n'y en a aucune.
     */
    public static int getProchaineIndexFichierSignatureXML(String cheminFichier) {
        File derniere = getDernierFichierSignatureXML(cheminFichier);
        if (derniere == null) {
            return 1;
        }
        Matcher index = INDEX_SIGNATURE.matcher(derniere.getName());
        return index.find() ? Integer.parseInt(index.group(1)) + 1 : 1;
    }
}
