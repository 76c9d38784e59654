/*
 * Checked exception that carries only a text message, with no cause.
 */
package fr.ralvitia.signature.client;

public class X509GeneratorException extends Exception {

    public X509GeneratorException(String errorMessage) {
        super(errorMessage);
    }
}
