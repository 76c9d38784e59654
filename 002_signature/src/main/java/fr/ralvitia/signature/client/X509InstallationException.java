/*
 * Checked exception built from a message alone; callers must catch or declare it.
 */
package fr.ralvitia.signature.client;

public class X509InstallationException extends Exception {

    public X509InstallationException(String errorMessage) {
        super(errorMessage);
    }
}
