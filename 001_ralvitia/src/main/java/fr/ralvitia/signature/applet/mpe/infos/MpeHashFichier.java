/*
 * A response piece known only by its name and hash, with no local file. The hash and name are
 * final. The signature content can be given at construction and later replaced through the
 * ConteneurHashFichierSignatureXML setter. The shared envelope and piece fields live in
 * AbstractFichier.
 */
package fr.ralvitia.signature.applet.mpe.infos;

import fr.ralvitia.signature.commun.securite.processor.signature.ConteneurHashFichierSignatureXML;

/**
 * Une pièce de la réponse connue par son empreinte (SHA-1 hexadécimal), et sa signature XAdES
 * en Base64.
 */
public class MpeHashFichier extends AbstractFichier implements ConteneurHashFichierSignatureXML {

    private final String hashFichier;

    private final String nomFichier;

    private String contenuSignatureXml;

    /**
     * The hash comes before the name here, the reverse of SignatureHashFichier's constructor, so
     * swapping the arguments compiles silently.
     */
    public MpeHashFichier(int typeEnveloppe, int numeroLot, int index, String identifiant, String typeFichier, String origineFichier,
            String hashFichier, String nomFichier, String contenuSignatureXml) {
        super(typeEnveloppe, numeroLot, index, identifiant, typeFichier, origineFichier);
        this.hashFichier = hashFichier;
        this.nomFichier = nomFichier;
        this.contenuSignatureXml = contenuSignatureXml;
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

    @Override
    public String toString() {
        // Shows the identifier, the "type_lot" key, the name and the hash. The signature content
        // is left out.
        return "MpeHashFichier [" + getIdentifiant() + ", enveloppe " + getTypeEnveloppeNumeroLot() + ", " + nomFichier + ", " + hashFichier + "]";
    }
}
