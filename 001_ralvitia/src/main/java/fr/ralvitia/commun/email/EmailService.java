package fr.ralvitia.commun.email;

import org.apache.commons.mail.EmailException;

/**
 * Service est spécialisé dans l'envoi d'email.
 *
 */
public interface EmailService {

    /**
     * Envoie les emails via le serveur SMTP indiqué.
     *
     * @param serveurSmtp paramètres de connexion au serveur SMTP.
     * @param emails      emails à envoyer.
     * @throws EmailException erreur lors de l'envoi.
     */
    void envoyerEmails(final ServeurSmtpConnexion serveurSmtp, final Email... emails) throws EmailException;


}
