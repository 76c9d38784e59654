package fr.ralvitia.commun.ldap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.directory.SearchControls;

/**
 * Paramètres de gestion des comptes d'un annuaire LDAP.
 *
 *
 */
public class LDAPParametresCompte implements Serializable, Cloneable {

    /**
     * @see Serializable
     */
    private static final long serialVersionUID = -5700921162480027179L;

    /**
     * Fixed-size list shared by all instances and returned by getObjectClasses, so callers must
     * not add to or remove from it.
     */
    private static final List<String> OBJECT_CLASSES_DEFAUT = Arrays.asList("top", "person", "organizationalPerson", "inetOrgPerson");

    /* --- Root contextes */

    /**
     * Répertoire permettant de stocker les identifiants des comptes de l'ensemble de l'application.
     */
    private String repertoireCompte;

    /**
     * Répertoire qui contient un groupe pour chaque rôle disponible pour l'ensemble de l'application.
     */
    private String repertoireRole;

    /**
     * Classes d'objet des comptes ; si absentes ou vides, les classes par défaut sont utilisées.
     */
    private List<String> objectClasses;

    /**
     * Filtre permettant de ne renvoyer que les comptes à partir du répertoire des comptes.
     * <p/>
     * "(cn=*)" est la valeur par défaut permettant de retourner tous les comptes.
     */
    private String filtreCompte = "(cn=*)";

    /**
     * Nom du champ LDAP permettant d'identifier le compte. Par défaut la valeur est "cn".
     */
    private String champIdentifiantCompte = "cn";

    /**
     * Nom du champ LDAP permettant d'identifier un rôle. Par défaut la valeur est "cn".
     */
    private String champIdentifiantRole = "cn";

    /**
     * Filtre permettant de ne renvoyer que les rôles à partir du répertoire des rôles.
     * <p/>
     * "(cn=*)" est la valeur par défaut permettant de retourner tous les rôles.
     */
    private String filtreRole = "(cn=*)";

    /**
     * Nom du champ LDAP permettant d'associer un compte à la liste des rôles qui lui sont assignés. Par défaut la valeur est "member".
     */
    private String champCompteObjetRole = "member";

    /**
     * Nom du champ LDAP permettant d'associer un rôle à la liste des comptes qu'il contient. Par défaut la valeur est "memberOf".
     */
    private String champRoleObjetCompte = "memberOf";

    /**
     * Nom du champ LDAP permettant de définir le type d'objet que l'on souhaite récupérer. Par défaut la valeur est "objectClass".
     */
    private String champObjectClass = "objectClass";

    /**
     * Nom du champ LDAP qui contient le mot de passe d'un compte. Par défaut la valeur est "userPassword".
     */
    private String champMotDePasse = "userPassword";

    /**
     * Starts empty from the constructor; the setter may replace it with null, which clone
     * tolerates.
     */
    private List<String> attributComptesRecuperes;

    /**
     * @see javax.naming.directory.SearchControls#setSearchScope(int)
     */
    private int profondeurRecherche = SearchControls.SUBTREE_SCOPE;


    /* --- Constructeurs */

    public LDAPParametresCompte(final String repertoireCompte, final String repertoireRole) {
        // Only the two directories are set; every other field keeps its default, and objectClasses
        // stays null.
        this.repertoireCompte = repertoireCompte;
        this.repertoireRole = repertoireRole;
        this.attributComptesRecuperes = new ArrayList<String>();
    }


    /* --- Getters/Setters */

    public int getProfondeurRecherche() {
        return profondeurRecherche;
    }

    /**
     * Meant for a SearchControls scope: OBJECT_SCOPE, ONELEVEL_SCOPE or SUBTREE_SCOPE (the
     * default, whole subtree); other values are not checked here.
     */
    public void setProfondeurRecherche(final int profondeurRecherche) {
        this.profondeurRecherche = profondeurRecherche;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through here.
     */
    public void setAttributComptesRecuperes(final List<String> attributComptesRecuperes) {
        this.attributComptesRecuperes = attributComptesRecuperes;
    }

    public List<String> getAttributComptesRecuperes() {
        return attributComptesRecuperes;
    }

    public String getRepertoireCompte() {
        return repertoireCompte;
    }

    public String getRepertoireRole() {
        return repertoireRole;
    }

    /**
     * Changing the directory affects paths built afterwards; existing IdentifiantCompte instances
     * keep theirs.
     */
    public void setRepertoireCompte(final String repertoireCompte) {
        this.repertoireCompte = repertoireCompte;
    }

    public void setRepertoireRole(final String repertoireRole) {
        this.repertoireRole = repertoireRole;
    }

    public String getChampIdentifiantCompte() {
        return champIdentifiantCompte;
    }

    /**
     * Also used to build the full path in IdentifiantCompte(LDAPParametresCompte, String).
     */
    public void setChampIdentifiantCompte(final String champIdentifiantCompte) {
        this.champIdentifiantCompte = champIdentifiantCompte;
    }

    public String getChampCompteObjetRole() {
        return champCompteObjetRole;
    }

    public void setChampCompteObjetRole(final String champCompteObjetRole) {
        this.champCompteObjetRole = champCompteObjetRole;
    }

    public String getChampRoleObjetCompte() {
        return champRoleObjetCompte;
    }

    public void setChampRoleObjetCompte(final String champRoleObjetCompte) {
        this.champRoleObjetCompte = champRoleObjetCompte;
    }

    public String getFiltreCompte() {
        return filtreCompte;
    }

    public void setFiltreCompte(final String filtreCompte) {
        this.filtreCompte = filtreCompte;
    }

    public List<String> getObjectClasses() {
        // Null or empty both fall back to the defaults, so this never returns null or an empty
        // list.
        return objectClasses == null || objectClasses.isEmpty() ? OBJECT_CLASSES_DEFAUT : objectClasses;
    }

    /**
     * Passing an empty list has the same effect as null: the defaults apply.
     */
    public void setObjectClasses(final List<String> objectClasses) {
        this.objectClasses = objectClasses;
    }

    public String getChampMotDePasse() {
        return champMotDePasse;
    }

    public void setChampMotDePasse(final String champMotDePasse) {
        this.champMotDePasse = champMotDePasse;
    }

    public String getChampObjectClass() {
        return champObjectClass;
    }

    public void setChampObjectClass(final String champObjectClass) {
        this.champObjectClass = champObjectClass;
    }

    public String getChampIdentifiantRole() {
        return champIdentifiantRole;
    }

    public void setChampIdentifiantRole(final String champIdentifiantRole) {
        this.champIdentifiantRole = champIdentifiantRole;
    }

    public String getFiltreRole() {
        return filtreRole;
    }

    public void setFiltreRole(final String filtreRole) {
        this.filtreRole = filtreRole;
    }

    /**
     * @see Object#clone()
     */
    @Override
    public LDAPParametresCompte clone() {
        try {
            // super.clone copies fields shallowly; the lists are copied next so the copy and the
            // original don't share them.
            final LDAPParametresCompte copie = (LDAPParametresCompte) super.clone();
            if (objectClasses != null) {
                copie.objectClasses = new ArrayList<String>(objectClasses);
            }
            if (attributComptesRecuperes != null) {
                copie.attributComptesRecuperes = new ArrayList<String>(attributComptesRecuperes);
            }

            return copie;
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice: the class implements Cloneable, so Object.clone does not
            // throw.
            return null; // ne devrait jamais se produire
        }
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Prints objectClasses as stored, possibly null, not the defaults that getObjectClasses
        // returns.
        return "LDAPParametresCompte{" +
                "attributComptesRecuperes=" + attributComptesRecuperes +
                ", repertoireCompte='" + repertoireCompte + '\'' +
                ", repertoireRole='" + repertoireRole + '\'' +
                ", objectClasses=" + objectClasses +
                ", filtreCompte='" + filtreCompte + '\'' +
                ", champIdentifiantCompte='" + champIdentifiantCompte + '\'' +
                ", champIdentifiantRole='" + champIdentifiantRole + '\'' +
                ", filtreRole='" + filtreRole + '\'' +
                ", champCompteObjetRole='" + champCompteObjetRole + '\'' +
                ", champRoleObjetCompte='" + champRoleObjetCompte + '\'' +
                ", champObjectClass='" + champObjectClass + '\'' +
                ", champMotDePasse='" + champMotDePasse + '\'' +
                ", profondeurRecherche=" + profondeurRecherche +
                '}';
    }

}
