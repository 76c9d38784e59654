package fr.ralvitia.signature.client;

import fr.ralvitia.json.reponse.applet.AbstractReponseSignature;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;

import java.util.List;

/**
 * Résultat de la signature ou de la vérification d'un fichier : son chemin, celui de sa signature
 * XAdES et, en PAdES, les informations de chaque signataire.
 */
public class ReponseSignatureFichier extends AbstractReponseSignature {

    private String cheminFichier;
    private String cheminSignatureXML;
    private List<InfosComplementairesCertificat> infosSignatures;

    public String getCheminFichier() {
        return cheminFichier;
    }

    public void setCheminFichier(String cheminFichier) {
        this.cheminFichier = cheminFichier;
    }

    public String getCheminSignatureXML() {
        return cheminSignatureXML;
    }

    public void setCheminSignatureXML(String cheminSignatureXML) {
        this.cheminSignatureXML = cheminSignatureXML;
    }

    public List<InfosComplementairesCertificat> getInfosSignatures() {
        return infosSignatures;
    }

    public void setInfosSignatures(List<InfosComplementairesCertificat> infosSignatures) {
        this.infosSignatures = infosSignatures;
    }
}
