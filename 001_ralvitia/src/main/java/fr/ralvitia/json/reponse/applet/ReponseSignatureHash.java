/*
 * Adds to the shared result the file name, its hash and the XML signature produced for that hash.
 * All three are plain settable strings.
 */
package fr.ralvitia.json.reponse.applet;

/**
 * Résultat de la signature d'une empreinte de fichier.
 */
public class ReponseSignatureHash extends AbstractReponseSignature {

    private String nomFichier;
    private String hashFichier;
    /**
     * Stays null until a signer sets it. The other fields are set independently, so a result can
     * carry a hash without a signature.
     */
    private String contenuSignatureXML;

    public String getNomFichier() {
        return nomFichier;
    }

    public void setNomFichier(String nomFichier) {
        this.nomFichier = nomFichier;
    }

    public String getHashFichier() {
        return hashFichier;
    }

    public void setHashFichier(String hashFichier) {
        this.hashFichier = hashFichier;
    }

    public String getContenuSignatureXML() {
        return contenuSignatureXML;
    }

    public void setContenuSignatureXML(String contenuSignatureXML) {
        this.contenuSignatureXML = contenuSignatureXML;
    }
}
