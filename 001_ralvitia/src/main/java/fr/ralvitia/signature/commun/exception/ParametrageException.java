/*
 * Checked exception that carries only a message and no cause.
 */
package fr.ralvitia.signature.commun.exception;

public class ParametrageException extends Exception {
	public ParametrageException(final String message) {
		super(message);
	}
}
