/*
 * Contract for turning a byte array into encrypted bytes, failing with
 * ChiffrementExecutionException.
 */
package fr.ralvitia.signature.commun.securite.processor.chiffrement;

import fr.ralvitia.signature.commun.exception.execution.ChiffrementExecutionException;

public interface ChiffrementProcessor {

    byte[] chiffrer(final byte[] donnees) throws ChiffrementExecutionException;

}
