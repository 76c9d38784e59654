package fr.ralvitia.signature.gui.browser.event;

import java.io.File;
import java.util.EventObject;

/**
 * Sélection d'un répertoire : la source est le composant de sélection.
 */
public class SelectDirectoryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final File repertoire;

    public SelectDirectoryEvent(Object source, File repertoire) {
        super(source);
        this.repertoire = repertoire;
    }

    public File getRepertoire() {
        return repertoire;
    }
}
