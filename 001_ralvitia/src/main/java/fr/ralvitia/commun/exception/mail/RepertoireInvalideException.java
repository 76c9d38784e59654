/*
 * Checked exception that carries only the message the caller supplies.
 */
package fr.ralvitia.commun.exception.mail;

public class RepertoireInvalideException extends Exception {

    public RepertoireInvalideException(String message) {
        super(message);
    }
}
