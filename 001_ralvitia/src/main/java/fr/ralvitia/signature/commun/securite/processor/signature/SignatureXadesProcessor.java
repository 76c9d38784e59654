/*
 * Contract for XAdES signing and checking. Signing accepts either a file container or a
 * name-and-hash container, and checking accepts either a file or raw bytes. All four methods
 * return certificate details as InfosComplementairesCertificat.
 */
package fr.ralvitia.signature.commun.securite.processor.signature;

import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;

import java.io.File;

public interface SignatureXadesProcessor {


    InfosComplementairesCertificat signerEnXades(final KeyPair keyPair, final ConteneurHashFichierSignatureXML donnees) throws SignatureExecutionException;

    InfosComplementairesCertificat signerEnXades(final KeyPair keyPair, final ConteneurFichierSignatureXML donnees) throws SignatureExecutionException;

    /**
     * Besides the policy identifier, the boolean selects whether certificate validity is also
     * checked.
     */
    InfosComplementairesCertificat verifierConformite(final File fichier, final String identifiantPolitique, final boolean verificationValiditeCertificat) throws SignatureExecutionException;

    InfosComplementairesCertificat verifierConformite(final byte[] donneesXadesBes, final String identifiantPolitique, final boolean verificationValiditeCertificat) throws SignatureExecutionException;

}
