package fr.ralvitia.commun.ldap.securite.recherche;

import java.util.Collections;
import java.util.List;

/**
 * Implémentation de la recherche LDAP qui retourne une liste vide.
 */
public class RechercheLdapVide implements RechercheLdap {
    @Override
    public List recherche(Object[] filtreArguments) {
        // This shared list is immutable, so callers must not add to the returned result.
        return Collections.EMPTY_LIST;
    }
}
