/*
 * A mutable bean for the part shared by every signing or verification result. It identifies the
 * piece by identifier, envelope type, lot number and index, and records whether its signature
 * checked out and the signer's certificate details. Subclasses add the payload of their kind of
 * result, and the page receives the whole object as JSON.
 */
package fr.ralvitia.json.reponse.applet;

import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;

/**
 * Résultat de la signature ou de la vérification d'une pièce, renvoyé à la page en JSON.
 */
public abstract class AbstractReponseSignature {

    private String identifiant;
    private int typeEnveloppe;
    /**
     * Together with typeEnveloppe, this places the piece in its envelope, and index gives its rank
     * there.
     */
    private int numeroLot;
    private int index;
    /**
     * Starts as false and stays so until setSignatureVerifiee(true) is called, so an unset result
     * reads as not verified.
     */
    private boolean signatureVerifiee;
    /**
     * Stays null until set, so readers must allow for a result that has no certificate details.
     */
    private InfosComplementairesCertificat infosSignature;

    public String getIdentifiant() {
        return identifiant;
    }

    public void setIdentifiant(String identifiant) {
        this.identifiant = identifiant;
    }

    public int getTypeEnveloppe() {
        return typeEnveloppe;
    }

    public void setTypeEnveloppe(int typeEnveloppe) {
        this.typeEnveloppe = typeEnveloppe;
    }

    public int getNumeroLot() {
        return numeroLot;
    }

    public void setNumeroLot(int numeroLot) {
        this.numeroLot = numeroLot;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSignatureVerifiee() {
        return signatureVerifiee;
    }

    public void setSignatureVerifiee(boolean signatureVerifiee) {
        this.signatureVerifiee = signatureVerifiee;
    }

    public InfosComplementairesCertificat getInfosSignature() {
        return infosSignature;
    }

    public void setInfosSignature(InfosComplementairesCertificat infosSignature) {
        this.infosSignature = infosSignature;
    }
}
