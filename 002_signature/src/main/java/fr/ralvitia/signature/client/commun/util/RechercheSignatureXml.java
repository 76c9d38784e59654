package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.logging.LogManager;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recherche des fichiers de signature XML (.xml) places a cote d'un fichier signe.
 */
public final class RechercheSignatureXml {

    private RechercheSignatureXml() {
    }

    /**
     * Recherche les fichiers de signature XML (.xml) places a cote du fichier
     * {@code cheminFichier}, du type {@code Document.xml - 1779355178816 - Signature 6.xml}
     * (horodatage - rang). Retient le rang le plus eleve, l'horodatage le plus recent servant
     * de departage en cas d'egalite.
     * @param cheminFichier chemin du fichier signe.
     * @return le fichier de signature XML retenu, ou null s'il n'y en a aucun.
     */
    public static File dernierFichierSignatureXml(final String cheminFichier) {
        // A relative path resolves against the working directory. With no parent directory, or an
        // unreadable one, the method returns null.
        final File fichier = new File(cheminFichier);
        final File dossier = fichier.getAbsoluteFile().getParentFile();
        final File[] contenu = dossier != null ? dossier.listFiles() : null;
        if (contenu == null) {
            return null;
        }
        // "<nom du fichier> - <horodatage> - Signature <index>.xml", insensible a la casse.
        final Pattern motif = Pattern.compile(Pattern.quote(fichier.getName())
                + " - ([0-9]+) - Signature ([0-9]+)\\.xml", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        File retenu = null;
        BigInteger indexRetenu = null;
        BigInteger horodatageRetenu = null;
        final List<String> candidats = new ArrayList<String>();
        for (final File candidat : contenu) {
            if (!candidat.isFile()) {
                continue;
            }
            final Matcher nom = motif.matcher(candidat.getName());
            if (nom.matches()) {
                candidats.add(candidat.getName());
                final BigInteger horodatage = new BigInteger(nom.group(1));
                final BigInteger index = new BigInteger(nom.group(2));
                // The first match is always taken. After that, a higher rank wins, and a later
                // timestamp breaks ties. horodatageRetenu is set whenever a comparison is made.
                // Example: rank 6 at 100 beats rank 2 at 900.
                final int comparaison = indexRetenu == null ? 1 : index.compareTo(indexRetenu);
                if (comparaison > 0 || (comparaison == 0 && horodatage.compareTo(horodatageRetenu) > 0)) {
                    retenu = candidat;
                    indexRetenu = index;
                    horodatageRetenu = horodatage;
                }
            }
        }
        if (retenu != null) {
            LogManager.getInstance().afficherMessageInfo(
                    "Signature XML retenue pour [" + fichier.getName() + "] : [" + retenu.getName() + "]"
                            + (candidats.size() > 1 ? " parmi " + candidats : ""),
                    RechercheSignatureXml.class);
        }
        return retenu;
    }
}
