/*
 * Contract for signing a file in PAdES form with a key pair, reporting the outcome as a boolean
 * and failures through SignatureExecutionException.
 */
package fr.ralvitia.signature.commun.securite.processor.signature;

import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;

public interface SignaturePadesProcessor {

  boolean signerEnPades(final KeyPair keyPair, final ConteneurFichierSignatureXML donnees) throws SignatureExecutionException;

}
