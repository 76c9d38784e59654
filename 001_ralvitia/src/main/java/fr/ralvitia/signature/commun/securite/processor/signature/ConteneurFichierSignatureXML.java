/*
 * Container pairing a source file with the file holding its XML signature, both readable and
 * replaceable.
 */
package fr.ralvitia.signature.commun.securite.processor.signature;

import java.io.File;

public interface ConteneurFichierSignatureXML {
    File getFichier();

    void setFichier(final File fichier);

    File getFichierSignatureXml();

    void setFichierSignatureXml(final File fichier);
}
