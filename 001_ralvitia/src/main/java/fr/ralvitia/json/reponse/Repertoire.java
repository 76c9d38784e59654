package fr.ralvitia.json.reponse;

import java.io.Serializable;

/**
 * Répertoire consulté par le module de validation : une source de la chaîne de certification ou
 * de la révocation, son nom et son adresse.
 */
public class Repertoire implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nom;

    private String url;

    public Repertoire(String nom, String url) {
        this.nom = nom;
        this.url = url;
    }

    public String getNom() {
        return nom;
    }

    public String getUrl() {
        return url;
    }
}
