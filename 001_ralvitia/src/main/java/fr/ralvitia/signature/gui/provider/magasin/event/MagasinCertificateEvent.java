/*
 * Event that carries the certificate chosen from a system store or a smart card to a
 * MagasinCertificateListener, with the dialog service as its source.
 */
package fr.ralvitia.signature.gui.provider.magasin.event;

import fr.ralvitia.signature.commun.securite.provider.CertificatItem;

import java.util.EventObject;

/**
 * Certificat choisi dans un magasin ou sur une carte à puce.
 */
public class MagasinCertificateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the certificate is left out if the event is serialized, so a deserialized
     * copy holds null.
     */
    private final transient CertificatItem certificateItem;

    public MagasinCertificateEvent(Object source, CertificatItem certificateItem) {
        super(source);
        this.certificateItem = certificateItem;
    }

    public CertificatItem getCertificateItem() {
        return certificateItem;
    }
}
