package fr.ralvitia.signature.client.bean;

import fr.ralvitia.signature.commun.securite.signature.VisualSignatureRectangle;

/**
 * Informations du fichier à signer en Pades
 *
 */
public class SignaturePadesFichier
{

    /**
     * This holds the Base64 input. The signed result is kept separately in contenuBase64Signe, so
     * the input is not replaced.
     */
    private String contenuBase64;

    /**
     * Représente le type de signataire donc sert à illuster la signature du document
     */
    private String typeSignataire;

    /**
     * Représente la date de signature d'un document
     */
    private String signatureDatePades;

    /**
     * Image passée en base64, utilisée pour la signature visuelle
     */
    private String imageSignature;

    /**
     * Le fichier issu de la signature du pdf
     */
    private String contenuBase64Signe;

    /**
     * standard ou riche
     */
    private String styleSignature = "standard";

    /**
     * pdf ou clic
     */
    private String typePosition = "pdf";

    /**
     * Numéro de page du pdf
     */
    private Integer indexPage;

    /**
     * Le rectangle de la signature dans le PDF
     */
    private VisualSignatureRectangle positionSignaturePades = new VisualSignatureRectangle(10, 10, 210, 60);


    /**
     * @param contenu            Contenu du fichier encodé en Base64
     * @param signatureDate      Date de signature
     * @param lowerLeftX         Abscisse du coin inférieur gauche du rectangle de la signature
     * @param lowerLeftY         Ordonnée du coin inférieur gauche du rectangle de la signature
     * @param upperRightX        Abscisse du coin supérieur droit du rectangle de la signature
     * @param upperRightY        Ordonnée du coin supérieur droit du rectangle de la signature
     * @param pageNo             indique sur quelle page du PDF on veut signer
     * @param styleSignaturePdf  le style de la signature (standard ou riche)
     * @param typePositionPdf    le type de la signature (pdf ou clic)
     */
    public SignaturePadesFichier(final String contenu, final String signataire, final String signatureDate, final String image, final float lowerLeftX, final float lowerLeftY, final float upperRightX, final float upperRightY, final Integer pageNo, final String typePositionPdf, final String styleSignaturePdf)
    {
        contenuBase64 = contenu;
        typeSignataire = signataire;
        signatureDatePades = signatureDate;
        imageSignature = image;
        // pageNo is an Integer and may be null.
        this.indexPage = pageNo;
        this.typePosition = typePositionPdf;
        this.styleSignature = styleSignaturePdf;
        // The constructor always overwrites the field defaults with its arguments: the rectangle
        // (10, 10, 210, 60), "standard" and "pdf". Null strings passed for style or position type
        // are stored as they are.
        this.positionSignaturePades = new VisualSignatureRectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY);
    }


    public String getContenuBase64()
    {
        return contenuBase64;
    }

    public void setContenuBase64(String contenuBase64)
    {
        this.contenuBase64 = contenuBase64;
    }

    public String getTypeSignataire() {
        return typeSignataire;
    }

    public void setTypeSignataire(String typeSignataire) {
        this.typeSignataire = typeSignataire;
    }

    public String getSignatureDatePades() {
        return signatureDatePades;
    }

    public void setSignatureDatePades(String signatureDatePades) {
        this.signatureDatePades = signatureDatePades;
    }

    public VisualSignatureRectangle getPositionSignaturePades()
    {
        return positionSignaturePades;
    }

    public void setPositionSignaturePades(VisualSignatureRectangle positionSignaturePades)
    {
        this.positionSignaturePades = positionSignaturePades;
    }


    public String getContenuBase64Signe() {
        return contenuBase64Signe;
    }

    public void setContenuBase64Signe(String contenuBase64Signe) {
        this.contenuBase64Signe = contenuBase64Signe;
    }



    public boolean isVisible(){
        // A rectangle with all four sides at 0 marks an invisible signature, and any nonzero side
        // makes it visible. For example (0, 0, 0, 0) gives false and (10, 10, 210, 60) gives true.
        // positionSignaturePades must not be null here.
        if(this.positionSignaturePades.getLeft() == 0 && this.positionSignaturePades.getRight() == 0 &&
                this.positionSignaturePades.getTop() == 0 && this.positionSignaturePades.getBottom() == 0)
            return false;
        return  true;
    }

    public String getImageSignature() {
        return imageSignature;
    }

    public void setImageSignature(String imageSignature) {
        this.imageSignature = imageSignature;
    }

    public Integer getIndexPage() {
        return indexPage;
    }

    public void setIndexPage(Integer indexPage) {
        this.indexPage = indexPage;
    }

    public String getTypePosition() {
        return typePosition;
    }

    public void setTypePosition(String typePosition) {
        this.typePosition = typePosition;
    }

    public String getStyleSignature() {
        return styleSignature;
    }

    public void setStyleSignature(String style) {
        this.styleSignature = style;
    }
}
