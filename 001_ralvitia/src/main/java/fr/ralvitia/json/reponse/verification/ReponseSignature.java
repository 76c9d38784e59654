/*
 * A mutable bean for the validation module's answer. Every field uses a wrapper or reference type,
 * so each stays null until a setter runs. This lets a reader tell a check the module did not
 * report apart from one it reported as false. Repertoire sets list where the chain and the
 * revocation data were looked up.
 */
package fr.ralvitia.json.reponse.verification;

import fr.ralvitia.json.reponse.Repertoire;

import java.util.Set;

/**
 * Réponse du module de validation (date serveur exceptée) : son code, son message, les contrôles
 * du certificat et, pour un enrichissement, la signature XAdES enrichie en Base64.
 */
public class ReponseSignature {

    /**
     * A null means no code was set. To compare against CodeReponse, use getCode(), where Ok is 0.
     */
    private Integer codeRetour;
    private String message;
    /**
     * Boolean.FALSE means the check failed, and null means it was not reported. Unboxing a null
     * into a boolean throws NullPointerException, and the same holds for the three flags below.
     */
    private Boolean dateSignatureValide;
    private Boolean periodiciteValide;
    private Boolean chaineDeCertificationValide;
    private Boolean absenceRevocationCRL;
    /**
     * Repertoire does not override equals or hashCode. A hash set therefore keeps two entries with
     * the same name and URL as distinct elements.
     */
    private Set<Repertoire> repertoiresChaineCertification;
    private Set<Repertoire> repertoiresRevocation;
    /**
     * Base64 text of the XAdES signature returned by the server. It stays null unless set.
     */
    private String signatureXadesServeurEnBase64;

    public Integer getCodeRetour() {
        return codeRetour;
    }

    public void setCodeRetour(Integer codeRetour) {
        this.codeRetour = codeRetour;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getDateSignatureValide() {
        return dateSignatureValide;
    }

    public void setDateSignatureValide(Boolean dateSignatureValide) {
        this.dateSignatureValide = dateSignatureValide;
    }

    public Boolean getPeriodiciteValide() {
        return periodiciteValide;
    }

    public void setPeriodiciteValide(Boolean periodiciteValide) {
        this.periodiciteValide = periodiciteValide;
    }

    public Boolean getChaineDeCertificationValide() {
        return chaineDeCertificationValide;
    }

    public void setChaineDeCertificationValide(Boolean chaineDeCertificationValide) {
        this.chaineDeCertificationValide = chaineDeCertificationValide;
    }

    public Boolean getAbsenceRevocationCRL() {
        return absenceRevocationCRL;
    }

    public void setAbsenceRevocationCRL(Boolean absenceRevocationCRL) {
        this.absenceRevocationCRL = absenceRevocationCRL;
    }

    public Set<Repertoire> getRepertoiresChaineCertification() {
        return repertoiresChaineCertification;
    }

    public void setRepertoiresChaineCertification(Set<Repertoire> repertoiresChaineCertification) {
        this.repertoiresChaineCertification = repertoiresChaineCertification;
    }

    public Set<Repertoire> getRepertoiresRevocation() {
        return repertoiresRevocation;
    }

    public void setRepertoiresRevocation(Set<Repertoire> repertoiresRevocation) {
        this.repertoiresRevocation = repertoiresRevocation;
    }

    public String getSignatureXadesServeurEnBase64() {
        return signatureXadesServeurEnBase64;
    }

    public void setSignatureXadesServeurEnBase64(String signatureXadesServeurEnBase64) {
        this.signatureXadesServeurEnBase64 = signatureXadesServeurEnBase64;
    }
}
