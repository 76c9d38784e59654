/*
 * Pairs a file to sign with the XML signature file produced for it, through the
 * ConteneurFichierSignatureXML accessors. A signer reads getFichier and records its output with
 * setFichierSignatureXml.
 */
package fr.ralvitia.signature.applet.bean;

import fr.ralvitia.signature.commun.securite.processor.signature.ConteneurFichierSignatureXML;

import java.io.File;

/**
 * Fichier à signer en XAdES et, une fois signé, son fichier de signature XML.
 */
public class SignatureFichier implements ConteneurFichierSignatureXML {

    private File fichier;

    /**
     * Null from construction until a signer sets it, so its absence means the file is not yet
     * signed.
     */
    private File fichierSignatureXml;

    public SignatureFichier(File fichier) {
        this.fichier = fichier;
    }

    @Override
    public File getFichier() {
        return fichier;
    }

    @Override
    public void setFichier(File fichier) {
        this.fichier = fichier;
    }

    @Override
    public File getFichierSignatureXml() {
        return fichierSignatureXml;
    }

    @Override
    public void setFichierSignatureXml(File fichierSignatureXml) {
        this.fichierSignatureXml = fichierSignatureXml;
    }
}
