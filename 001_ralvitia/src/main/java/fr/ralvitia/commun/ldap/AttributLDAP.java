package fr.ralvitia.commun.ldap;

/**
 * Attribut d'un compte de l'annuaire : un nom et sa valeur.
 */
public final class AttributLDAP {

    private final String nom;

    private final String valeur;

    public AttributLDAP(final String nom, final String valeur) {
        this.nom = nom;
        this.valeur = valeur;
    }

    public String getNom() {
        return nom;
    }

    public String getValeur() {
        return valeur;
    }
}
