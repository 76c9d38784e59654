/*
 * A value holder for one message: the sender, the recipients, the subject and the body are set
 * once by the constructor and then only read back. There are no setters, and every field is final.
 */
package fr.ralvitia.commun.email;

/**
 * Email à envoyer : expéditeur, destinataires, sujet et contenu.
 */
public final class Email {

    private final String expediteur;

    /**
     * The array is kept by reference. The constructor stores the caller's array, and
     * getDestinataires hands back that same array.
     */
    private final String[] destinataires;

    private final String sujet;

    private final String contenu;

    public Email(final String expediteur, final String[] destinataires, final String sujet, final String contenu) {
        this.expediteur = expediteur;
        this.destinataires = destinataires;
        this.sujet = sujet;
        this.contenu = contenu;
    }

    public String getExpediteur() {
        return expediteur;
    }

    public String[] getDestinataires() {
        return destinataires;
    }

    public String getSujet() {
        return sujet;
    }

    public String getContenu() {
        return contenu;
    }
}
