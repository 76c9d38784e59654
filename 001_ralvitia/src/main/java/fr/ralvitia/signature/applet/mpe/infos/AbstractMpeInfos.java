package fr.ralvitia.signature.applet.mpe.infos;

/**
 * Enveloppe (type et lot) à laquelle appartient une pièce ou un certificat de la réponse.
 */
public abstract class AbstractMpeInfos {

    private final int typeEnveloppe;

    private final int numeroLot;

    protected AbstractMpeInfos(int typeEnveloppe, int numeroLot) {
        this.typeEnveloppe = typeEnveloppe;
        this.numeroLot = numeroLot;
    }

    public int getTypeEnveloppe() {
        return typeEnveloppe;
    }

    public int getNumeroLot() {
        return numeroLot;
    }
}
