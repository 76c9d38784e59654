/*
 * Contract for turning encrypted bytes back into plain bytes, failing with
 * DechiffrementExecutionException.
 */
package fr.ralvitia.signature.commun.securite.processor.chiffrement;

import fr.ralvitia.signature.commun.exception.execution.DechiffrementExecutionException;

public interface DechiffrementProcessor {


    byte[] dechiffrer(final byte[] donnees)throws DechiffrementExecutionException;

}
