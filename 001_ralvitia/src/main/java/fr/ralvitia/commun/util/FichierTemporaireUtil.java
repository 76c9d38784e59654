package fr.ralvitia.commun.util;

import fr.ralvitia.commun.exception.RalvitiaRuntimeException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fournis une api simple pour les réppertoire et fichier temporaire.
 */
public class FichierTemporaireUtil {

    public static final String RALVITIA_REPERTOIRE_TEMPORAIRE = "ralvitia";
    public static final String SYSTEM_REPERTOIRE_TEMPORAIRE = "java.io.tmpdir";
    private static final Log logger = LogFactory.getLog(FichierTemporaireUtil.class);

    private FichierTemporaireUtil() {
    }

    public static File getRepertoireSystemeTemporaire() {
        // The JVM normally sets java.io.tmpdir. A missing value raises a runtime error instead of
        // returning a null directory.
        String systemTempDirPath = System.getProperty(SYSTEM_REPERTOIRE_TEMPORAIRE);
        if (systemTempDirPath == null) {
            throw new RalvitiaRuntimeException("Propriété système non disponible : java.io.tmpdir");
        }
        return new File(systemTempDirPath);
    }

    public static File getRepertoireTemporaire() {
        return getRepertoireTemporaire(RALVITIA_REPERTOIRE_TEMPORAIRE, true);
    }

    public static File getRepertoireTemporaire(String nomRepertoire, boolean repertoireSysteme) {
        // When repertoireSysteme is false, the folder goes under the ralvitia folder. For example,
        // nomRepertoire "x" gives <tmpdir>/ralvitia/x.
        File repertoireParent = repertoireSysteme ? getRepertoireSystemeTemporaire() : getRepertoireTemporaire();
        File tempDir = new File(repertoireParent, nomRepertoire);
        if (!tempDir.exists()) {
            // The folder is created on first use. If mkdirs fails, the call stops with a runtime
            // exception.
            if (!tempDir.mkdirs()) {
                throw new RalvitiaRuntimeException("Le répertoire temporaire n'a pu être crée : " + tempDir);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Creation du répertoire temporaire : " + tempDir);
            }
        }
        return tempDir;
    }

    public static File creerFichierTemporaire(String prefixe, String suffixe) {
        return creerFichierTemporaire(prefixe, suffixe, getRepertoireTemporaire());
    }

    public static File creerFichierTemporaire(String prefixe, String suffixe, File repertoire) {
        try {
            // createTempFile needs a prefix of at least three characters. Its IOException is
            // wrapped so callers need not catch it.
            return File.createTempFile(prefixe, suffixe, repertoire);
        } catch (IOException e) {
            throw new RalvitiaRuntimeException("Erreur lors de la création du fichier temporaire" + " : \n" + "   prefixe : " + prefixe + "\n" + "   suffixe : " + suffixe + "\n" + "   répertoire : " + repertoire, e);
        }

    }

    /**
     * Supprime tous les fichiers temporaires de l'application.
     *
     * @return Le nombre de fichiers supprimé.
     */
    public static int supprimerFichierTemporaires() {
        // Only the contents of the ralvitia folder are removed. The folder itself is kept.
        return supprimerFichiers(getRepertoireTemporaire(), false);
    }

    /**
     * supprime les fichiers dans le répertoire temporaire
     *
     * @param supprimerRepertoire supprime le répertoire
     * @return le nombre de fichiers supprimés directement dans le répertoire
     */
    private static int supprimerFichiers(File repertoire, boolean supprimerRepertoire) {
        // A path that is not an existing directory is rejected with IllegalArgumentException.
        if (!repertoire.isDirectory()) {
            throw new IllegalArgumentException("Un répertoire était attendu en argument de la fonction : " + repertoire);
        }
        if (!repertoire.exists()) {
            return 0;
        }
        File[] files = repertoire.listFiles();
        int count = 0;
        for (File file : files) {

            // Si il existe un sous repertoire, on le supprime en respectant son arboressence
            if (file.isDirectory()) {
                // Subfolders are emptied recursively and then removed. Their files are not added
                // to the returned count.
                supprimerFichiers(file, true);
            } else {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Suppresion du fichier temporaire : " + file);
                    }
                    if (file.delete()) {
                        count++;
                    }
                } catch (Throwable e) {
                    logger.info("Erreur lors de la tentative de suppression du fichier temporaire : " + file);
                }
            }

        }
        if (supprimerRepertoire) {
            try {

                // vérifie que le répertoire est vide avant de le supprimer
                File[] listing = repertoire.listFiles();
                // The folder is deleted only when it ended up empty, so a leftover file keeps its
                // parent in place.
                if (listing != null && listing.length == 0) {
                    repertoire.delete();
                }
            } catch (Throwable e) {
                logger.info("Erreur lors de la tentative de suppression du répertoire temporaire : " + repertoire, e);
            }
        }
        return count;
    }

}
