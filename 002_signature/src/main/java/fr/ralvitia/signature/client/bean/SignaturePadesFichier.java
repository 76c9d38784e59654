/*
 * Carries the inputs and results for signing one file in PAdES form, as a mutable bean where each
 * field has a getter and a setter. Either constructor fills the input fields and builds the
 * visible-signature rectangle from four float coordinates; only the first also sets hashFichier.
 * The results (signed Base64 content, source and signed files) start null and are filled through
 * setters. isVisible treats an all-zero rectangle as no visible signature.
 */
package fr.ralvitia.signature.client.bean;

import fr.ralvitia.signature.commun.securite.signature.VisualSignatureRectangle;

import java.io.File;

/*
 * Donnees d'un fichier a signer au format PAdES : contenu, type de signataire,
 * date de signature, image, page, type de position ("pdf" par defaut), style
 * de signature ("standard" par defaut) et rectangle de la signature visible.
 */
public class SignaturePadesFichier {

    private String contenuBase64;

    /**
     * Left null by the second constructor and settable later.
     */
    private String hashFichier;

    private String typeSignataire;

    private String signatureDatePades;

    private String imageSignature;

    /**
     * Signed output as Base64; no constructor sets it, so it is null until setContenuBase64Signe
     * is called.
     */
    private String contenuBase64Signe;

    /**
     * Neither File field is set by a constructor; both stay null until their setters run.
     */
    private File fichierSource;

    private File fichierSigne;

    private String styleSignature;

    private String typePosition;

    /**
     * Boxed, so it holds null when the caller passes null.
     */
    private Integer indexPage;

    /**
     * Never null after construction; isVisible reads it without a null check, so
     * setPositionSignaturePades must not be given null.
     */
    private VisualSignatureRectangle positionSignaturePades;

    /**
     * The four floats go to VisualSignatureRectangle in the order x1, y1, x2, y2, and the strings
     * are stored as given, without checks.
     */
    public SignaturePadesFichier(String contenuBase64, String hashFichier, String typeSignataire, String signatureDatePades, String imageSignature, float x1, float y1, float x2, float y2, Integer indexPage, String typePosition, String styleSignature) {
        this.styleSignature = "standard";
        this.typePosition = "pdf";
        this.positionSignaturePades = new VisualSignatureRectangle(10, 10, 210, 60);
        this.contenuBase64 = contenuBase64;
        this.hashFichier = hashFichier;
        this.typeSignataire = typeSignataire;
        this.signatureDatePades = signatureDatePades;
        this.imageSignature = imageSignature;
        this.indexPage = indexPage;
        this.typePosition = typePosition;
        this.styleSignature = styleSignature;
        this.positionSignaturePades = new VisualSignatureRectangle(x1, y1, x2, y2);
    }

    /**
     * Same as the other constructor but without a hash, so hashFichier stays null.
     */
    public SignaturePadesFichier(String contenuBase64, String typeSignataire, String signatureDatePades, String imageSignature, float x1, float y1, float x2, float y2, Integer indexPage, String typePosition, String styleSignature) {
        this.styleSignature = "standard";
        this.typePosition = "pdf";
        this.positionSignaturePades = new VisualSignatureRectangle(10, 10, 210, 60);
        this.contenuBase64 = contenuBase64;
        this.typeSignataire = typeSignataire;
        this.signatureDatePades = signatureDatePades;
        this.imageSignature = imageSignature;
        this.indexPage = indexPage;
        this.typePosition = typePosition;
        this.styleSignature = styleSignature;
        this.positionSignaturePades = new VisualSignatureRectangle(x1, y1, x2, y2);
    }

    public String getHashFichier() {
        return hashFichier;
    }

    public void setHashFichier(String hashFichier) {
        this.hashFichier = hashFichier;
    }

    public String getContenuBase64() {
        return contenuBase64;
    }

    public void setContenuBase64(String contenuBase64) {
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

    public VisualSignatureRectangle getPositionSignaturePades() {
        return positionSignaturePades;
    }

    public void setPositionSignaturePades(VisualSignatureRectangle positionSignaturePades) {
        this.positionSignaturePades = positionSignaturePades;
    }

    public String getContenuBase64Signe() {
        return contenuBase64Signe;
    }

    public void setContenuBase64Signe(String contenuBase64Signe) {
        this.contenuBase64Signe = contenuBase64Signe;
    }

    public File getFichierSource() {
        return fichierSource;
    }

    public void setFichierSource(File fichierSource) {
        this.fichierSource = fichierSource;
    }

    public File getFichierSigne() {
        return fichierSigne;
    }

    public void setFichierSigne(File fichierSigne) {
        this.fichierSigne = fichierSigne;
    }

    /**
     * Returns false only when getLeft, getRight, getTop and getBottom all return 0; any single
     * non-zero edge, such as a left of 10, makes it true.
     */
    public boolean isVisible() {
        return this.positionSignaturePades.getLeft() != 0 || this.positionSignaturePades.getRight() != 0 || this.positionSignaturePades.getTop() != 0 || this.positionSignaturePades.getBottom() != 0;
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

    /**
     * Any string is accepted, with no check against a known set of position types.
     */
    public void setTypePosition(String typePosition) {
        this.typePosition = typePosition;
    }

    public String getStyleSignature() {
        return styleSignature;
    }

    public void setStyleSignature(String styleSignature) {
        this.styleSignature = styleSignature;
    }
}
