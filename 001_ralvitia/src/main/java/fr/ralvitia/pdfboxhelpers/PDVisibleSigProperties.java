package fr.ralvitia.pdfboxhelpers;

/**
 * Propriétés de la signature visible : celles de pdfbox, qui acceptent aussi
 * {@link PDVisibleSignDesigner} (buildSignature lit l'image par getImageStream).
 */
public class PDVisibleSigProperties
        extends org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties {
}
