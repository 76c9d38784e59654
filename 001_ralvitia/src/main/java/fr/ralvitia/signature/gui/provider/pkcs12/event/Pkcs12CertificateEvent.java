/*
 * Immutable event that carries a chosen PKCS#12 file path, its password and the
 * expired-certificate flag from the source to its listeners. The three values are fixed at
 * construction and only read afterwards through the getters.
 */
package fr.ralvitia.signature.gui.provider.pkcs12.event;

import java.util.EventObject;

/**
 * Fichier PKCS#12 choisi, son mot de passe, et si son certificat est refusé une fois expiré.
 */
public class Pkcs12CertificateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String cheminFichierP12;

    private final String motDePasseFichierP12;

    private final boolean verificationCertificatPerime;

    public Pkcs12CertificateEvent(Object source, String cheminFichierP12, String motDePasseFichierP12,
                                  boolean verificationCertificatPerime) {
        // EventObject rejects a null source with IllegalArgumentException, so every event must
        // name the object that raised it.
        super(source);
        this.cheminFichierP12 = cheminFichierP12;
        this.motDePasseFichierP12 = motDePasseFichierP12;
        this.verificationCertificatPerime = verificationCertificatPerime;
    }

    public String getCheminFichierP12() {
        return cheminFichierP12;
    }

    public String getMotDePasseFichierP12() {
        return motDePasseFichierP12;
    }

    public boolean isVerificationCertificatPerime() {
        return verificationCertificatPerime;
    }
}
