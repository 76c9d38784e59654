/*
 * Checked exception whose French message quotes the given login of an account that already exists.
 */
package fr.ralvitia.commun.ldap;

public class CompteExistantException extends Exception {

    private static final long serialVersionUID = 5539259501520815659L;

    public CompteExistantException(String login) {
        super("Le compte ayant comme login \"" + login + "\" existe déjà");
    }

}
