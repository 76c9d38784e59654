/*
 * Shows a window with two progress bars: the upper one counts finished files out of the total
 * given to the constructor, and the lower one counts the steps of the current file. Before each
 * file, callers size the lower bar with initialiserFichier. They then call
 * incrementerProgressionGlobale once per step and incrementerProgressionTraitementFichier when the
 * file is done. The window is shown as soon as it is built.
 */
package fr.ralvitia.signature.gui.barreprogression;

import fr.ralvitia.signature.commun.util.I18nUtil;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Fenêtre d'avancement d'un traitement : une barre pour les fichiers du traitement, une pour les
 * étapes du fichier en cours.
 */
public class BarreDeProgression extends JFrame {

    private static final long serialVersionUID = 1L;

    private final JLabel messageFichier = new JLabel(" ");

    private final JProgressBar progressionFichiers;

    private final JLabel messageGlobal = new JLabel(" ");

    private final JProgressBar progressionEtapes = new JProgressBar();

    public BarreDeProgression(String titre, int nombreFichiers) {
        super(I18nUtil.get("SWING_BARREPROGRESSION_TITRE") + " - " + titre);
        // The maximum is the file count, so the bar is full after that many calls to
        // incrementerProgressionTraitementFichier.
        progressionFichiers = new JProgressBar(0, nombreFichiers);
        progressionFichiers.setStringPainted(true);
        progressionEtapes.setStringPainted(true);
        JPanel contenu = new JPanel(new GridLayout(4, 1, 5, 5));
        contenu.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contenu.add(messageFichier);
        contenu.add(progressionFichiers);
        contenu.add(messageGlobal);
        contenu.add(progressionEtapes);
        setContentPane(contenu);
        setSize(500, 170);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void setMessageProgressionTraitementFichier(String message) {
        messageFichier.setText(message);
    }

    public void setMessageProgressionGlobale(String message) {
        messageGlobal.setText(message);
    }

    /**
     * Dimensionne la barre du fichier sur les étapes demandées : signature XAdES, signature PAdES,
     * puis par bloc le chiffrement, le téléchargement et le transfert.
     */
    public void initialiserFichier(boolean chiffrement, boolean telechargement, boolean transfert, boolean pades, boolean signature, int nombreBlocs) {
        // Example: chiffrement and transfert on, telechargement off, signature on, pades off, 3
        // blocks: 1 + 0 + 2 × 3 = 7 steps.
        int etapesParBloc = (chiffrement ? 1 : 0) + (telechargement ? 1 : 0) + (transfert ? 1 : 0);
        initialiserFichier((signature ? 1 : 0) + (pades ? 1 : 0) + etapesParBloc * nombreBlocs);
    }

    public void initialiserFichier(int nombreEtapes) {
        // The value goes back to zero so each file starts with an empty bar; increments past the
        // maximum leave the bar full, because the model clamps the value.
        progressionEtapes.setMaximum(nombreEtapes);
        progressionEtapes.setValue(0);
    }

    public void incrementerProgressionTraitementFichier() {
        progressionFichiers.setValue(progressionFichiers.getValue() + 1);
    }

    public void incrementerProgressionGlobale() {
        // This moves the step bar of the current file, not the file bar.
        progressionEtapes.setValue(progressionEtapes.getValue() + 1);
    }

    public void reinitialiserProgressionGlobale() {
        // Only the value is reset; the maximum set by initialiserFichier stays.
        progressionEtapes.setValue(0);
    }
}
