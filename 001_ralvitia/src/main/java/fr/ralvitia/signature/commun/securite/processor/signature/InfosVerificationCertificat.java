package fr.ralvitia.signature.commun.securite.processor.signature;

import fr.ralvitia.json.reponse.applet.InfosCertificat;

/**
 * Informations du signataire et résultats de la vérification d'une signature : les mêmes que
 * celles d'un certificat validé.
 */
public class InfosVerificationCertificat extends InfosCertificat {

    private static final long serialVersionUID = 1L;
}
