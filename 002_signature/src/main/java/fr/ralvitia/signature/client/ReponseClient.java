package fr.ralvitia.signature.client;

import fr.ralvitia.json.reponse.applet.ReponseSignatureHash;

import java.util.List;

/**
 * Réponse d'un traitement de la réponse à la consultation : le XML de la réponse en Base64 et le
 * résultat de chaque fichier et de chaque empreinte.
 */
public class ReponseClient {

    private String contenuReponseAnnonceXML;
    private List<ReponseSignatureFichier> fichiers;
    private List<ReponseSignatureHash> hashs;

    public String getContenuReponseAnnonceXML() {
        return contenuReponseAnnonceXML;
    }

    public void setContenuReponseAnnonceXML(String contenuReponseAnnonceXML) {
        this.contenuReponseAnnonceXML = contenuReponseAnnonceXML;
    }

    public List<ReponseSignatureFichier> getFichiers() {
        return fichiers;
    }

    public void setFichiers(List<ReponseSignatureFichier> fichiers) {
        this.fichiers = fichiers;
    }

    public List<ReponseSignatureHash> getHashs() {
        return hashs;
    }

    public void setHashs(List<ReponseSignatureHash> hashs) {
        this.hashs = hashs;
    }
}
