/*
 * Checks that a file chooser passed through the sort helper lists its files newest first. Three
 * files get staggered modification times, and the chooser's table is read on the Swing thread
 * until it is filled.
 */
package fr.ralvitia.signature.client.commun.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ralvitia.signature.test.PiloteFenetres;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Le tri des sélecteurs de fichiers et de dossiers : le plus récent en tête.
 */
class TriSelecteurFichiersTest {

    @TempDir
    File dossier;

    @Test
    void lesFichiersLesPlusRecentsEnTete() throws Exception {
        long maintenant = System.currentTimeMillis();
        for (String nom : new String[] {"ancien.txt", "moyen.txt", "recent.txt"}) {
            File fichier = new File(dossier, nom);
            fichier.createNewFile();
            // ancien is set 3 000 000 ms (50 minutes) back, moyen 1 000 000 ms back and recent to
            // now, so the expected order is recent, moyen, ancien.
            fichier.setLastModified(maintenant - (nom.startsWith("a") ? 3_000_000 : nom.startsWith("m") ? 1_000_000 : 0));
        }
        JFileChooser selecteur = new JFileChooser(dossier);
        SwingUtilities.invokeAndWait(() -> TriSelecteurFichiers.trierParDateDecroissante(selecteur));
        JTable table = (JTable) PiloteFenetres.trouver(selecteur, c -> c instanceof JTable);
        List<String> ordre = new ArrayList<>();
        // The chooser fills its table later, so it is reread every 200 ms until the oldest file
        // appears or 10 seconds pass.
        for (long fin = System.currentTimeMillis() + 10_000; !ordre.contains("ancien.txt") && System.currentTimeMillis() < fin; ) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                ordre.clear();
                for (int ligne = 0; ligne < table.getRowCount(); ligne++) {
                    ordre.add(((File) table.getValueAt(ligne, 0)).getName());
                }
            });
        }
        assertEquals(Arrays.asList("recent.txt", "moyen.txt", "ancien.txt"), ordre);
    }
}
