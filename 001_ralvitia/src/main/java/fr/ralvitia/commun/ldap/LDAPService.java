package fr.ralvitia.commun.ldap;

import java.util.List;

import javax.naming.NamingException;

/**
 * Service LDAP permettant de gérer des comptes au sein d'un annuaire.
 *
 */
public interface LDAPService {

    /**
     * Permet de vérifier si un compte possède un login et un mot de passe correctements renseignés.
     *
     * @param identifiant identifiant d'un compte.
     * @param motDePasse  mot de passe d'un compte.
     * @return true si la connexion est correcte, sinon false.
     */
    boolean login(final IdentifiantCompte identifiant, final String motDePasse);

    /**
     * Permet de créer un compte au sein d'un annuaire.
     *
     * @param identifiant        identifiant d'un compte.
     * @param motDePasse         mot de passe d'un compte.
     * @param attributSupplementaires attributs facultatifs. Je fonctionne de manière équivalente à la clé de Hashmap 'Map&lt;String, String&gt;'.
     * @throws NamingException erreur de l'annuaire.
     * @throws CompteExistantException le compte existe déjà.
     */
    void creerCompte(final IdentifiantCompte identifiant, final String motDePasse, final AttributLDAP... attributSupplementaires) throws NamingException, CompteExistantException;

    /**
     * Permet de supprimer un compte au sein d'un annuaire.
     *
     * @param identifiant identifiant d'un compte.
     * @throws NamingException erreur de l'annuaire.
     * @throws CompteNonExistantException le compte n'existe pas.
     */
    void supprimerCompte(final IdentifiantCompte identifiant) throws NamingException, CompteNonExistantException;

    /**
     * Permet de modifier un ou plusieurs attributs d'un compte au sein d'un annuaire.
     *
     * @param identifiant L'identifiant du compte à modifier.
     * @param attributs Les attributs à modifier.
     * @throws NamingException Erreur de modification (attribut inexistant).
     * @throws fr.ralvitia.commun.ldap.CompteNonExistantException Erreur d'identification, problème de connexion... quelque chose qui n'est pas liée au fait que les attributs renseignés n'existent pas ou que la valeur est null ou vide.
     */
    void modifierCompte(final IdentifiantCompte identifiant, final AttributLDAP... attributs) throws NamingException, CompteNonExistantException;

    /**
     * Permet de modifier le mot de passe et éventuellement d'autres attributs d'un compte au sein d'un annuaire.
     *
     * @param identifiant L'identifiant du compte à modifier.
     * @param nouveauMotDePasse Le mot de passe en clair du compte.
     * @param attributs Les attributs à modifier.
     * @throws NamingException Erreur de modification (attribut inexistant).
     * @throws fr.ralvitia.commun.ldap.CompteNonExistantException Erreur d'identification, problème de connexion... quelque chose qui n'est pas liée au fait que les attributs renseignés n'existent pas ou que la valeur est null ou vide.
     */
    void modifierCompte(final IdentifiantCompte identifiant, final String nouveauMotDePasse, final AttributLDAP... attributs) throws NamingException, CompteNonExistantException;

    /**
     * Permet de récupérer les identifiants des comptes contenus dans l'ensemble de l'annuaire.
     *
     * @return liste des {@link IdentifiantCompte}.
     */
    List<IdentifiantCompte> getIdentifiants();

    /**
     * Permet de récupérer les identifiants des comptes contenus dans un répertoire au sein de l'annuaire.
     *
     * @param repertoire nom du répertoire pour lequels renvoyés les identifiants.
     * @return liste des {@link IdentifiantCompte}.
     */
    List<IdentifiantCompte> getIdentifiants(final String repertoire);

    /**
     * Permet de récupérer l'identifiant d'un compte.
     *
     * @return l'{@link IdentifiantCompte}.
     */
    IdentifiantCompte getIdentifiant();

    /**
     * Permet de récupérer l'identifiant du compte spécifié.
     *
     * @param login login du compte.
     * @return l'{@link IdentifiantCompte}.
     */
    IdentifiantCompte getIdentifiant(String login);

    /**
     * Permet de récupérer la liste des comptes dont soit un des rôles est présent dans la liste.
     * <p/>
     * Si un compte ne possède aucun des roles spécifiés, il n'est pas retourné.
     *
     * @param profils rôles recherchés.
     * @return liste comptes possédant un des rôles.
     */
    List<IdentifiantCompte> getIdentifiantsRestreintsAuxProfils(final String... profils);

    /**
     * Permet de récupérer les détails des comptes possédant un des rôles spécifiés.
     *
     * @param profils rôles recherchés.
     * @return liste comptes
     */
    List<DetailsCompte> getDetailsRestreintsAuxProfils(final String... profils);

    /***
     * Permet de récupérer la liste de tous les comptes de l'application.
     * @return liste comptes
     */
    List<DetailsCompte> getDetailsComptes();

    /**
     * Permet de récupérer la liste des attributs d'un compte.
     *
     * @param identifiant                identifiant d'un compte.
     * @param nomsAttributsSpecifiques noms d'attributs du compte à récupérer.
     * @return les {@link DetailsCompte} associé à l'identifiant du compte spécifié ou null si aucun compte n'est associé.
     */
    DetailsCompte getDetailsCompte(final IdentifiantCompte identifiant, final String... nomsAttributsSpecifiques);

    /**
     * Permet de récupérer les paramètres utilisés par le service pour manipuler les comptes.
     *
     * @return paramètres utilisés par le service pour manipuler des comptes.
     */
    LDAPParametresCompte getParametresCompte();

    /**
     * Permet de récupérer les paramètres de connexion à un annuaire LDAP.
     *
     * @return paramètres de connexion LDAP.
     */
    LDAPParametresConnexion getParametresConnexion();

}
