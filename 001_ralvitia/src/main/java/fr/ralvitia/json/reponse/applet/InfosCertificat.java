/*
 * Holds the results of a certificate check as a serializable bean: three text fields, two validity
 * bounds kept as strings, five Boolean check results and two sets of Repertoire. The copy
 * constructor fills it from any InfosComplementairesCertificat, and it also implements that
 * interface itself, so a copy can stand wherever the interface is expected; otherwise the setters
 * fill it field by field.
 */
package fr.ralvitia.json.reponse.applet;

import fr.ralvitia.json.reponse.Repertoire;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;

import java.io.Serializable;
import java.util.Set;

public class InfosCertificat implements InfosComplementairesCertificat, Serializable
{
    private String signataireComplet;
    private String signatairePartiel;
    private String emetteur;

    /**
     * Validity bounds are stored as strings exactly as received; nothing here parses or checks
     * their format.
     */
    private String dateValiditeDu;
    private String dateValiditeAu;

    /**
     * Boxed Booleans, so each result can be null as well as true or false; callers that unbox them
     * must handle null.
     */
    private Boolean dateSignatureValide;
    private Boolean periodiciteValide;
    private Boolean chaineDeCertificationValide;
    private Boolean absenceRevocationCRL;
    private Boolean signatureValide;

    /**
     * Set references are stored as given by the setters or the copy constructor, so later changes
     * made to those sets elsewhere show through this object.
     */
    private Set<Repertoire> repertoiresChaineCertification;
    private Set<Repertoire> repertoiresRevocation;

    /**
     * Leaves every field null until the setters are called.
     */
    public InfosCertificat()
    {
    }

    /**
     * Copies each of the twelve values through the interface getters.
     */
    public InfosCertificat(InfosComplementairesCertificat infosComplementairesCertificat)
    {
        // A null argument copies nothing, giving the same all-null object as the no-argument
        // constructor instead of a NullPointerException.
        if (infosComplementairesCertificat != null)
        {
            this.signataireComplet = infosComplementairesCertificat.getSignataireComplet();
            this.signatairePartiel = infosComplementairesCertificat.getSignatairePartiel();
            this.emetteur = infosComplementairesCertificat.getEmetteur();
            this.dateValiditeDu = infosComplementairesCertificat.getDateValiditeDu();
            this.dateValiditeAu = infosComplementairesCertificat.getDateValiditeAu();

            this.dateSignatureValide = infosComplementairesCertificat.getDateSignatureValide();
            this.periodiciteValide = infosComplementairesCertificat.getPeriodiciteValide();
            this.chaineDeCertificationValide = infosComplementairesCertificat.getChaineDeCertificationValide();
            this.absenceRevocationCRL = infosComplementairesCertificat.getAbsenceRevocationCRL();
            this.signatureValide = infosComplementairesCertificat.getSignatureValide();

            // Only the references are copied, so this object and the source share the same two
            // sets.
            this.repertoiresChaineCertification = infosComplementairesCertificat.getRepertoiresChaineCertification();
            this.repertoiresRevocation = infosComplementairesCertificat.getRepertoiresRevocation();
        }
    }

    public String getSignataireComplet()
    {
        return signataireComplet;
    }

    public void setSignataireComplet(String signataireComplet)
    {
        this.signataireComplet = signataireComplet;
    }

    public String getSignatairePartiel()
    {
        return signatairePartiel;
    }

    public void setSignatairePartiel(String signatairePartiel)
    {
        this.signatairePartiel = signatairePartiel;
    }

    public String getEmetteur()
    {
        return emetteur;
    }

    public void setEmetteur(String emetteur)
    {
        this.emetteur = emetteur;
    }

    public String getDateValiditeDu()
    {
        return dateValiditeDu;
    }

    public void setDateValiditeDu(String dateValiditeDu)
    {
        this.dateValiditeDu = dateValiditeDu;
    }

    public String getDateValiditeAu()
    {
        return dateValiditeAu;
    }

    public void setDateValiditeAu(String dateValiditeAu)
    {
        this.dateValiditeAu = dateValiditeAu;
    }

    /**
     * Returns null when the value was never set or was null in the source.
     */
    public Boolean getDateSignatureValide()
    {
        return dateSignatureValide;
    }

    public void setDateSignatureValide(Boolean dateSignatureValide)
    {
        this.dateSignatureValide = dateSignatureValide;
    }

    public Boolean getPeriodiciteValide()
    {
        return periodiciteValide;
    }

    public void setPeriodiciteValide(Boolean periodiciteValide)
    {
        this.periodiciteValide = periodiciteValide;
    }

    public Boolean getChaineDeCertificationValide()
    {
        return chaineDeCertificationValide;
    }

    public void setChaineDeCertificationValide(Boolean chaineDeCertificationValide)
    {
        this.chaineDeCertificationValide = chaineDeCertificationValide;
    }

    public Boolean getAbsenceRevocationCRL()
    {
        return absenceRevocationCRL;
    }

    public void setAbsenceRevocationCRL(Boolean absenceRevocationCRL)
    {
        this.absenceRevocationCRL = absenceRevocationCRL;
    }

    public Boolean getSignatureValide()
    {
        return signatureValide;
    }

    public void setSignatureValide(Boolean signatureValide)
    {
        this.signatureValide = signatureValide;
    }

    public Set<Repertoire> getRepertoiresChaineCertification()
    {
        return repertoiresChaineCertification;
    }

    public void setRepertoiresChaineCertification(Set<Repertoire> repertoiresChaineCertification)
    {
        this.repertoiresChaineCertification = repertoiresChaineCertification;
    }

    /**
     * Returns the stored set itself, not a copy, so modifying it modifies this object's state.
     */
    public Set<Repertoire> getRepertoiresRevocation()
    {
        return repertoiresRevocation;
    }

    /**
     * Accepts null, which leaves this set null as in a fresh instance.
     */
    public void setRepertoiresRevocation(Set<Repertoire> repertoiresRevocation)
    {
        this.repertoiresRevocation = repertoiresRevocation;
    }

}
