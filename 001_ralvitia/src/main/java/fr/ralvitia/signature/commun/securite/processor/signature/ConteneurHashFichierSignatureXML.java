/*
 * Container giving a file name and its hash as text, and holding XML signature content as a
 * string.
 */
package fr.ralvitia.signature.commun.securite.processor.signature;

public interface ConteneurHashFichierSignatureXML {
    String getNomFichier();

    String getHashFichier();

    String getContenuSignatureXml();

    void setContenuSignatureXml(final String contenu);
}
