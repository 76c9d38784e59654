package fr.ralvitia.signature.commun.securite.chiffrement;

import fr.ralvitia.signature.commun.util.CertificatUtil;

import java.util.List;

/**
 * Contenu d'une enveloppe XML : une {@link ClefIV} par certificat destinataire (clé et IV chiffrés
 * par RSA) et les données chiffrées.
 */
public class DonneesXML {

    private final List<ClefIV> clefIVs;

    private final byte[] donneesChiffrees;

    public DonneesXML(List<ClefIV> clefIVs, byte[] donneesChiffrees) {
        this.clefIVs = clefIVs;
        this.donneesChiffrees = donneesChiffrees;
    }

    public List<ClefIV> getClefIVs() {
        return clefIVs;
    }

    public byte[] getDonneesChiffrees() {
        return donneesChiffrees;
    }

    /**
     * Sans matériel de clé : nombre et CN des destinataires, taille des données chiffrées.
     */
    @Override
    public String toString() {
        StringBuilder destinataires = new StringBuilder();
        for (ClefIV clefIV : clefIVs) {
            if (destinataires.length() > 0) {
                destinataires.append(", ");
            }
            destinataires.append(CertificatUtil.getCN(clefIV.getCertificat().getSubjectX500Principal()));
        }
        return "DonneesXML[" + clefIVs.size() + " destinataire(s) : " + destinataires + " ; données chiffrées : "
                + donneesChiffrees.length + " octets]";
    }
}
