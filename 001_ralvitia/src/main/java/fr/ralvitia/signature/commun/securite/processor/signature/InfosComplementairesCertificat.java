/*
 * Mutable record of certificate details from a signature. It holds full and partial signer
 * strings, the issuer, validity bounds kept as strings, five Boolean check results, and two sets
 * of Repertoire entries for the certification chain and for revocation. The Boolean wrappers allow
 * null as well as true and false, so callers should not unbox them without a check.
 */
package fr.ralvitia.signature.commun.securite.processor.signature;

import fr.ralvitia.json.reponse.Repertoire;

import java.util.Set;


public interface InfosComplementairesCertificat {
    String getSignataireComplet();

    void setSignataireComplet(final String signataireComplet);

    String getSignatairePartiel();

    void setSignatairePartiel(final String signatairePartiel);

    String getEmetteur();

    void setEmetteur(final String emetteur);

    /**
     * Validity start and end are exchanged as strings, not date types, so implementations decide
     * their format.
     */
    String getDateValiditeDu();

    void setDateValiditeDu(final String dateValiditeDu);

    String getDateValiditeAu();

    void setDateValiditeAu(final String dateValiditeAu);

    Boolean getDateSignatureValide();

    void setDateSignatureValide(final Boolean dateSignatureValide);

    Boolean getPeriodiciteValide();

    void setPeriodiciteValide(final Boolean periodiciteValide);

    Boolean getChaineDeCertificationValide();

    void setChaineDeCertificationValide(final Boolean chaineDeCertificationValide);

    Boolean getAbsenceRevocationCRL();

    void setAbsenceRevocationCRL(final Boolean absenceRevocationCRL);

    Boolean getSignatureValide();

    void setSignatureValide(final Boolean signatureValide);

    Set<Repertoire> getRepertoiresChaineCertification();

    void setRepertoiresChaineCertification(final Set<Repertoire> repertoiresChaineCertification);

    Set<Repertoire> getRepertoiresRevocation();

    void setRepertoiresRevocation(final Set<Repertoire> repertoiresRevocation);

}
