/*
 * Contract for objects that report an integer return code.
 */
package fr.ralvitia.signature.commun.securite.certificat.verification;

public interface CertificatCodeRetour {
	int getCodeRetour();
}
