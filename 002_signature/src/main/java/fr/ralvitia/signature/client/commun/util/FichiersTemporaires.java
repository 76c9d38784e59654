package fr.ralvitia.signature.client.commun.util;

import java.io.File;

/**
 * Suppression des fichiers temporaires : une seule tentative immediate, puis
 * suppression a la fermeture du processus (deleteOnExit) en cas d'echec.
 */
public final class FichiersTemporaires {

    private FichiersTemporaires() {
    }

    /** Supprime chaque fichier : au mieux, et sinon a la fermeture. */
    public static void supprimer(File... fichiers) {
        for (File fichier : fichiers) {
            // Null entries and files already gone are skipped.
            if (fichier == null || !fichier.exists()) {
                continue;
            }
            // When deletion fails, for example while the file is still open, deletion is left to
            // JVM exit and no exception is raised.
            if (!fichier.delete()) {
                fichier.deleteOnExit();
            }
        }
    }
}
