/*
 * Checks that temporary files are created under <tmp>/ralvitia, including inside a named
 * subdirectory. It also checks that the purge removes them all and the subdirectory, while the
 * base directory can still be obtained as a directory afterwards.
 */
package fr.ralvitia.commun.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class FichierTemporaireUtilTest {

    @Test
    void creeEtPurgeLesFichiersTemporaires() throws Exception {
        // Purging first empties the directory, so leftovers from earlier runs do not change the
        // count asserted after the second purge.
        FichierTemporaireUtil.supprimerFichierTemporaires();
        File fichier = FichierTemporaireUtil.creerFichierTemporaire("bloc", ".tmp");
        File sousRepertoire = FichierTemporaireUtil.getRepertoireTemporaire("reponse", false);
        File fichierImbrique = FichierTemporaireUtil.creerFichierTemporaire("piece", ".pdf", sousRepertoire);
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "ralvitia"), fichier.getParentFile());
        assertTrue(fichier.exists() && fichierImbrique.exists());

        // seuls les fichiers directement sous le répertoire sont comptés
        assertEquals(1, FichierTemporaireUtil.supprimerFichierTemporaires());
        assertFalse(fichier.exists() || fichierImbrique.exists() || sousRepertoire.exists());
        assertTrue(FichierTemporaireUtil.getRepertoireTemporaire().isDirectory());
    }
}
