package fr.ralvitia.signature.commun.util.io;

public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * Chemin du fichier de signature XAdES posé à côté du fichier signé :
     * "&lt;chemin&gt; - &lt;horodatage&gt; - Signature &lt;index&gt;.xml".
     */
    public static String construireCheminFichierSignatureXML(String cheminFichier, String horodatage, int index) {
        return cheminFichier + " - " + horodatage + " - Signature " + index + ".xml";
    }
}
