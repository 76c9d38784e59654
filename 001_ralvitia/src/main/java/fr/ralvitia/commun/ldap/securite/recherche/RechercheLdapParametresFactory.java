package fr.ralvitia.commun.ldap.securite.recherche;

/**
 * Usine à création d'objets {@link RechercheLdapParametres}.
 */
public interface RechercheLdapParametresFactory {
	/**
	 * créé une instance d'objet {@link RechercheLdapParametres} à l'aide des arguments du filtre LDAP.
	 */
	RechercheLdapParametres creerParametres(Object[] filtreArguments);
}
