/*
 * A file chooser set to directories only, so the user can only choose a folder.
 */
package fr.ralvitia.signature.gui.browser;

import javax.swing.JFileChooser;

/**
 * Sélecteur de répertoires.
 */
public class SelectionRepertoire extends JFileChooser {

    private static final long serialVersionUID = 1L;

    public SelectionRepertoire() {
        setFileSelectionMode(DIRECTORIES_ONLY);
    }
}
