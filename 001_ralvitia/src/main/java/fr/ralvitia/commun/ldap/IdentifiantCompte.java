/*
 * Immutable account identifier pairing a full directory path with a login. equals and hashCode use
 * only the path, so two identifiers with the same path but different logins are equal.
 */
package fr.ralvitia.commun.ldap;

/**
 * Identifiant d'un compte au sein d'un annuaire.
 *
 *
 */
public final class IdentifiantCompte {

    private final String cheminComplet;

    private final String login;

    /**
     * Le login est extrait du chemin complet, entre le premier '=' et la première ','.
     */
    public IdentifiantCompte(final String cheminComplet) {
        this.cheminComplet = cheminComplet;
        // With "cn=jdupont,ou=comptes" the login is "jdupont". A missing ',' or a ',' before the
        // first '=' makes substring throw.
        this.login = cheminComplet.substring(cheminComplet.indexOf('=') + 1, cheminComplet.indexOf(','));
    }

    public IdentifiantCompte(final String cheminComplet, final String login) {
        this.cheminComplet = cheminComplet;
        this.login = login;
    }

    public IdentifiantCompte(final LDAPParametresCompte parametresCompte, final String login) {
        // The path is field, '=', login, ',', account directory: field "cn", login "jdupont" and
        // directory "ou=comptes" give "cn=jdupont,ou=comptes".
        this(parametresCompte.getChampIdentifiantCompte() + '=' + login + ',' + parametresCompte.getRepertoireCompte(), login);
    }

    public String getCheminComplet() {
        return cheminComplet;
    }

    public String getLogin() {
        return login;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        final IdentifiantCompte that = (IdentifiantCompte) o;

        if (!cheminComplet.equals(that.cheminComplet)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return cheminComplet.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the path, not the login.
        return "IdentifiantCompte{" +
                "cheminComplet='" + cheminComplet + '\'' +
                '}';
    }
}
