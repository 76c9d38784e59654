/*
 * Connection settings for one SMTP server: host, port, user and password. All are final fields set
 * once by the constructor, and only the getters read them.
 */
package fr.ralvitia.commun.email;

/**
 * Paramètres de connexion à un serveur SMTP.
 */
public final class ServeurSmtpConnexion {

    private final String hote;

    /**
     * Stored as given. No range check is made here, so the value is whatever the caller passed.
     */
    private final int port;

    private final String utilisateur;

    private final String motDePasse;

    public ServeurSmtpConnexion(final String hote, final int port, final String utilisateur, final String motDePasse) {
        this.hote = hote;
        this.port = port;
        this.utilisateur = utilisateur;
        this.motDePasse = motDePasse;
    }

    public String getHote() {
        return hote;
    }

    public int getPort() {
        return port;
    }

    public String getUtilisateur() {
        return utilisateur;
    }

    public String getMotDePasse() {
        return motDePasse;
    }
}
