package fr.ralvitia.commun.ldap.securite.recherche;

import javax.naming.directory.SearchControls;

/**
 * Contient les différents paramètres utilisés lors d'une recherche LDAP.
 */
public interface RechercheLdapParametres {
	/**
	 * @return la base de la recherche.
	 */
	String getBase();

	/**
	 * @return le filtre de la recherche.
	 */
	String getFiltre();

	/**
	 * @return les arguments du filtre de la recherche.
	 */
	Object[] getFiltreArguments();

	/**
	 * @return les contrôles de la recherche.
	 */
	SearchControls getControleRecherches();
}
