package fr.ralvitia.signature.applet.mpe.infos;

/**
 * Une pièce de la réponse à signer ou à chiffrer : un fichier, ou l'empreinte d'un fichier.
 */
public abstract class AbstractFichier extends AbstractMpeInfos {

    private final int index;

    private final String identifiant;

    private final String typeFichier;

    private final String origineFichier;

    private boolean signatureVerifiee;

    protected AbstractFichier(int typeEnveloppe, int numeroLot, int index, String identifiant, String typeFichier, String origineFichier) {
        super(typeEnveloppe, numeroLot);
        this.index = index;
        this.identifiant = identifiant;
        this.typeFichier = typeFichier;
        this.origineFichier = origineFichier;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    /**
     * @return le rang de la pièce dans son enveloppe.
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return "PRI" (pièce principale) ou "SEC".
     */
    public String getTypeFichier() {
        return typeFichier;
    }

    public String getOrigineFichier() {
        return origineFichier;
    }

    /**
     * @return la clé qui regroupe les pièces d'une même enveloppe : "type_lot".
     */
    public String getTypeEnveloppeNumeroLot() {
        return getTypeEnveloppe() + "_" + getNumeroLot();
    }

    public boolean isSignatureVerifiee() {
        return signatureVerifiee;
    }

    public void setSignatureVerifiee(boolean signatureVerifiee) {
        this.signatureVerifiee = signatureVerifiee;
    }
}
