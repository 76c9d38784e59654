/*
 * A response piece held as a local file. AbstractFichier keeps the envelope type, lot, index,
 * identifier, file type and origin. This class adds the file, its XML signature file and whether a
 * signature is required. The file and the signature file can be replaced through the
 * ConteneurFichierSignatureXML setters, while the obligation flag cannot.
 */
package fr.ralvitia.signature.applet.mpe.infos;

import fr.ralvitia.signature.commun.securite.processor.signature.ConteneurFichierSignatureXML;

import java.io.File;

/**
 * Une pièce de la réponse présente sur le poste, et sa signature XAdES.
 */
public class MpeFichier extends AbstractFichier implements ConteneurFichierSignatureXML {

    private File fichier;

    private File fichierSignatureXml;

    /**
     * Fixed at construction, with no setter.
     */
    private final boolean signatureObligatoire;

    /**
     * Unlike SignatureFichier, whose signature file starts null, this constructor accepts an
     * existing signature file from the start. The shared fields go to AbstractFichier first.
     */
    public MpeFichier(int typeEnveloppe, int numeroLot, int index, String identifiant, String typeFichier, String origineFichier,
            File fichier, File fichierSignatureXml, boolean signatureObligatoire) {
        super(typeEnveloppe, numeroLot, index, identifiant, typeFichier, origineFichier);
        this.fichier = fichier;
        this.fichierSignatureXml = fichierSignatureXml;
        this.signatureObligatoire = signatureObligatoire;
    }

    public boolean isSignatureObligatoire() {
        return signatureObligatoire;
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
