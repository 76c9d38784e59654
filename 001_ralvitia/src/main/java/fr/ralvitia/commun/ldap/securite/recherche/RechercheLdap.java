package fr.ralvitia.commun.ldap.securite.recherche;

import java.util.List;

/**
 * Each implementation returns the entries matching the given filter arguments.
 */
public interface RechercheLdap {
    /**
     * Recherche des données dans le LDAP.
     */
    List recherche(Object[] filtreArguments);
}
