/*
 * Links one recipient certificate to an envelope type. Unlike the piece classes, it has no lot
 * number, so it is keyed by envelope type alone.
 */
package fr.ralvitia.signature.applet.mpe.infos;

import java.security.cert.X509Certificate;

/**
 * Un certificat destinataire du chiffrement des enveloppes d'un type.
 */
public class MpeCertificat {

    private final int typeEnveloppe;

    private final X509Certificate certificat;

    public MpeCertificat(int typeEnveloppe, X509Certificate certificat) {
        this.typeEnveloppe = typeEnveloppe;
        this.certificat = certificat;
    }

    public int getTypeEnveloppe() {
        return typeEnveloppe;
    }

    public X509Certificate getCertificat() {
        return certificat;
    }

    @Override
    public String toString() {
        // Expects a non-null certificate, because the subject DN is read from it for the text.
        return "MpeCertificat [enveloppe " + typeEnveloppe + ", " + certificat.getSubjectX500Principal() + "]";
    }
}
