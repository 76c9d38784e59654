/*
 * Pairs an account identifier with the attributes read for it, as a name-to-value map. Both are
 * set once and returned as given.
 */
package fr.ralvitia.commun.ldap;

import java.util.Map;

/**
 * Détails d'un compte de l'annuaire : son identifiant et les attributs lus.
 */
public final class DetailsCompte {

    private final IdentifiantCompte identifiant;

    /**
     * Maps an attribute name to its value. The caller's map is kept by reference.
     */
    private final Map<String, String> attributs;

    public DetailsCompte(final IdentifiantCompte identifiant, final Map<String, String> attributs) {
        this.identifiant = identifiant;
        this.attributs = attributs;
    }

    public IdentifiantCompte getIdentifiant() {
        return identifiant;
    }

    public Map<String, String> getAttributs() {
        return attributs;
    }
}
