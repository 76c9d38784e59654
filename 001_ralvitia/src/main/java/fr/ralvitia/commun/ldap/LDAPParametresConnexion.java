package fr.ralvitia.commun.ldap;

import java.io.Serializable;

/**
 * Paramètres de connexion à un annuaire LDAP.
 *
 *
 */
public class LDAPParametresConnexion implements Serializable {

    /**
     * Keep fixed so serialized instances remain compatible across builds.
     */
    private static final long serialVersionUID = -3330392149990420418L;

    /* --- Configuration de la connexion */

    /**
     * url de connexion.
     *
     * <pre>
     * localhost[:389]
     * </pre>
     * <p/>
     * Si le port n'est pas précisé, le port du protocole LDAP est utilisé. 389 est la valeur par défaut si le protocole SSL n'est pas utilisé.
     */
    private String url;

    /**
     * principal ou login utilisé lors de la connexion.
     */
    private String securityPrincipal;

    /**
     * Mot de passe associé au principal.
     */
    private String securityCredentials;

    /**
     * Classe à utiliser pour initier le contexte pour le connexion. Par défaut la valeur est "com.sun.jndi.ldap.LdapCtxFactory".
     */
    private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Méthode utilisée pour la connexion. Par défaut la valeur est "simple".
     */
    private String securityAuthentification = "simple";

    /***
     mettre "true" si l'on souhaite utiliser le connect pooling.
     ***/
    private String connectPool = "true";

    /**
     * true si l'on souhaite utiliser le protocole SSL.
     */
    private boolean ssl;

    /**
     * true si l'on souhaite utiliser un annuaire de type Active Directory.
     */
    private boolean ad;

    /**
     * true si l'on souhaite ignorer le certificat SSL.
     */
    private boolean ignorerCertificat;


    /* --- Constructeurs */

    public LDAPParametresConnexion(final String url, final String securityPrincipal, final String securityCredentials) {
        // Other settings keep their defaults: LdapCtxFactory, "simple", pooling "true", and ssl,
        // ad and ignorerCertificat false.
        this.url = url;
        this.securityPrincipal = securityPrincipal;
        this.securityCredentials = securityCredentials;
    }


    /* --- Getters/Setters */

    public String getSecurityCredentials() {
        return securityCredentials;
    }

    public void setSecurityCredentials(final String securityCredentials) {
        this.securityCredentials = securityCredentials;
    }

    public String getSecurityPrincipal() {
        return securityPrincipal;
    }

    public void setSecurityPrincipal(final String securityPrincipal) {
        this.securityPrincipal = securityPrincipal;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Host with optional port and no scheme, as in the field comment; not validated here.
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    public String getConnectPool() {
        return connectPool;
    }

    /**
     * Held as a String, not a boolean; the default is "true".
     */
    public void setConnectPool(final String connectPool) {
        this.connectPool = connectPool;
    }

    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    /**
     * Takes a fully qualified class name; nothing here checks that it exists.
     */
    public void setInitialContextFactory(final String initialContextFactory) {
        this.initialContextFactory = initialContextFactory;
    }

    public String getSecurityAuthentification() {
        return securityAuthentification;
    }

    /**
     * Default "simple"; the value is not validated here.
     */
    public void setSecurityAuthentification(final String securityAuthentification) {
        this.securityAuthentification = securityAuthentification;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(final boolean ad) {
        this.ad = ad;
    }

    public boolean isSsl() {
        return ssl;
    }

    /**
     * Per the url comment, the default port 389 applies only without SSL.
     */
    public void setSsl(final boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isIgnorerCertificat() {
        return ignorerCertificat;
    }

    public void setIgnorerCertificat(final boolean ignorerCertificat) {
        this.ignorerCertificat = ignorerCertificat;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Fields are listed in a fixed order; ignorerCertificat is not included.
        return "LDAPParametresConnexion{" +
                "connectPool='" + connectPool + '\'' +
                ", url='" + url + '\'' +
                ", securityPrincipal='" + securityPrincipal + '\'' +
                ", securityCredentials='********'" +
                ", initialContextFactory='" + initialContextFactory + '\'' +
                ", securityAuthentification='" + securityAuthentification + '\'' +
                ", ad=" + ad + '\'' +
                ", ssl=" + ssl +
                '}';
    }
}
