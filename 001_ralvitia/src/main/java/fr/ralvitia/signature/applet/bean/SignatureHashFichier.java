/*
 * Holds a file's name and hexadecimal hash, which are final and fixed at construction. It then
 * receives the Base64 XML signature through setContenuSignatureXml. This is the hash-based
 * counterpart of SignatureFichier.
 */
package fr.ralvitia.signature.applet.bean;

import fr.ralvitia.signature.commun.securite.processor.signature.ConteneurHashFichierSignatureXML;

/**
 * Empreinte (hexadécimale) d'un fichier à signer en XAdES et, une fois signée, la signature XML
 * en Base64.
 */
public class SignatureHashFichier implements ConteneurHashFichierSignatureXML {

    private final String nomFichier;

    private final String hashFichier;

    /**
     * The only mutable field. It is null until a signer stores the signature.
     */
    private String contenuSignatureXml;

    /**
     * The order is name then hash. MpeHashFichier takes the same two values in the opposite order.
     */
    public SignatureHashFichier(String nomFichier, String hashFichier) {
        this.nomFichier = nomFichier;
        this.hashFichier = hashFichier;
    }

    @Override
    public String getNomFichier() {
        return nomFichier;
    }

    @Override
    public String getHashFichier() {
        return hashFichier;
    }

    @Override
    public String getContenuSignatureXml() {
        return contenuSignatureXml;
    }

    @Override
    public void setContenuSignatureXml(String contenuSignatureXml) {
        this.contenuSignatureXml = contenuSignatureXml;
    }
}
