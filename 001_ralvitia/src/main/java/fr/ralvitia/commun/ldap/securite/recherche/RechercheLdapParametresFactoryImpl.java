package fr.ralvitia.commun.ldap.securite.recherche;

import javax.naming.directory.SearchControls;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Implémentation de l'usine à création d'objets {@link RechercheLdapParametres}.
 */
public class RechercheLdapParametresFactoryImpl implements RechercheLdapParametresFactory, InitializingBean {
	/**
	 * La base de la recherche LDAP.
	 */
	private String base;
	/**
	 * Le filtre de la recherche LDAP.
	 */
	private String filtre;
	/**
	 * Les contrôles de la recherche LDAP.
	 */
	private SearchControls controleRecherches;

	public RechercheLdapParametresFactoryImpl() {
	}

	public RechercheLdapParametresFactoryImpl(String base, String filtre) {
		// A default SearchControls uses one-level scope with no count or time limit.
		this(base, filtre, new SearchControls());
	}

	/**
	 * Constructeur.
	 *
	 * @param base
	 * @param filtre
	 * @param controleRecherches
	 */
	public RechercheLdapParametresFactoryImpl(String base, String filtre, SearchControls controleRecherches) {
		this.base = base;
		this.filtre = filtre;
		this.controleRecherches = controleRecherches;
	}

	/**
	 * @see InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// Spring runs these checks once properties are set. The base may be empty but not null,
		// while the filter must be non-null and non-empty.
		Assert.notNull(base);
		Assert.hasLength(filtre);
	}

	/**
	 * Implémenation de l'objet {@link RechercheLdapParametres}.
	 */
	private class RechercheLdapParametresImpl implements RechercheLdapParametres {
		/**
		 * La base de la recherche LDAP.
		 */
		private String base;
		/**
		 * Le filtre de la recherche LDAP.
		 */
		private String filtre;
		/**
		 * Les arguments du filtre de la recherche LDAP.
		 */
		private Object[] filtreArguments;
		/**
		 * Les contrôles de la recherche LDAP.
		 */
		private SearchControls controleRecherches;

		/**
		 * Constructeur.
		 *
		 * @param base
		 * @param filter
		 * @param filtreArguments
		 * @param searchControls
		 */
		private RechercheLdapParametresImpl(String base, String filter, Object[] filtreArguments,
		                                    SearchControls searchControls) {
			// Values are kept as given. The filter arguments array is not copied, so later changes
			// by the caller show through.
			this.base = base;
			this.filtre = filter;
			this.filtreArguments = filtreArguments;
			this.controleRecherches = searchControls;
		}

		@Override
		public String getBase() {
			return base;
		}

		@Override
		public String getFiltre() {
			return filtre;
		}

		@Override
		public Object[] getFiltreArguments() {
			return filtreArguments;
		}

		@Override
		public SearchControls getControleRecherches() {
			return controleRecherches;
		}
	}

	@Override
	public RechercheLdapParametres creerParametres(Object[] filtreArguments) {
		// Every parameters object shares the factory's base, filter and the same SearchControls
		// instance. Only the filter arguments differ from call to call.
		return new RechercheLdapParametresImpl(base, filtre, filtreArguments, controleRecherches);
	}
}
