/*
 * A checked exception for a login with no matching account. Its message quotes that login.
 */
package fr.ralvitia.commun.ldap;

public class CompteNonExistantException extends Exception {

    private static final long serialVersionUID = 1L;

    public CompteNonExistantException(String login) {
        super("Le compte ayant comme login \"" + login + "\" n'existe pas");
    }

}
