/*
 * Describes a smart card by its ATR, library file and manufacturer name.
 */
package fr.ralvitia.signature.commun.securite.provider.pkcs11.smartcard;

import java.io.File;

public interface SmartCardInformation {

   String getAtr();

   File getLibrairie();

   String getNomFabriquant();
}
