package fr.ralvitia.signature.gui.provider.pkcs12.event;

import java.util.EventObject;

/**
 * Fichier PKCS#12 choisi et son mot de passe.
 */
public class Pkcs12CertificateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String cheminFichierP12;

    private final String motDePasseFichierP12;

    public Pkcs12CertificateEvent(Object source, String cheminFichierP12, String motDePasseFichierP12) {
        super(source);
        this.cheminFichierP12 = cheminFichierP12;
        this.motDePasseFichierP12 = motDePasseFichierP12;
    }

    public String getCheminFichierP12() {
        return cheminFichierP12;
    }

    public String getMotDePasseFichierP12() {
        return motDePasseFichierP12;
    }
}
