package fr.ralvitia.signature.gui.browser.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Filtre du sélecteur de fichiers : les répertoires, et les fichiers des extensions données (sans
 * le point, casse ignorée), par le filtre du JDK.
 */
public class ExtensionFileFilter extends FileFilter {

    private final FileNameExtensionFilter filtre;

    public ExtensionFileFilter(String description, String[] extensions) {
        filtre = new FileNameExtensionFilter(description, extensions);
    }

    @Override
    public boolean accept(File fichier) {
        return filtre.accept(fichier);
    }

    @Override
    public String getDescription() {
        return filtre.getDescription();
    }
}
