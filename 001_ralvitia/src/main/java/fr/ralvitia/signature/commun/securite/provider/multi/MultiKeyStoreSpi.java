/*
 * Merges several already loaded KeyStore objects into one read-only KeyStoreSpi. Each read
 * resolves the alias to the first store, in map order, that holds it, then delegates to that
 * store. A store that throws KeyStoreException, such as one not yet loaded, is treated as empty,
 * so reads give null or false instead of failing. Aliases are gathered from every store without
 * merging duplicates, while lookups only reach the first holder. Every write, delete and store
 * call throws, and load has nothing to read.
 */
package fr.ralvitia.signature.commun.securite.provider.multi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Présente plusieurs magasins de clés comme un seul. Chaque alias reste dans son magasin
 * d'origine, nommé par sa clé dans la map (le nom de son fournisseur). Les écritures sont refusées.
 */
public class MultiKeyStoreSpi extends KeyStoreSpi {

	/**
	 * Copied into a LinkedHashMap, so the search order is the caller's iteration order and later
	 * changes to the caller's map are not seen. The KeyStore objects themselves are shared, not
	 * copied.
	 */
	private final Map<String, KeyStore> keyStores;

	public MultiKeyStoreSpi(Map<String, KeyStore> keyStores) {
		this.keyStores = new LinkedHashMap<String, KeyStore>(keyStores);
	}

	/**
	 * @return le nom du magasin qui contient l'alias, null s'il n'est dans aucun.
	 */
	public String getProviderName(String alias) {
		// First match wins: if stores named A then B both hold alias x, x resolves to A.
		for (Map.Entry<String, KeyStore> entree : keyStores.entrySet()) {
			try {
				if (entree.getValue().containsAlias(alias)) {
					return entree.getKey();
				}
			} catch (KeyStoreException e) {
				// magasin non initialisé : il ne contient rien
			}
		}
		return null;
	}

	private KeyStore getKeyStore(String alias) {
		String nom = getProviderName(alias);
		return nom == null ? null : keyStores.get(nom);
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		KeyStore keyStore = getKeyStore(alias);
		try {
			// Only KeyStoreException is absorbed. NoSuchAlgorithmException and
			// UnrecoverableKeyException from the underlying store, such as for a wrong password,
			// reach the caller.
			return keyStore == null ? null : keyStore.getKey(alias, password);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		KeyStore keyStore = getKeyStore(alias);
		try {
			return keyStore == null ? null : keyStore.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		KeyStore keyStore = getKeyStore(alias);
		try {
			return keyStore == null ? null : keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		KeyStore keyStore = getKeyStore(alias);
		try {
			return keyStore == null ? null : keyStore.getCreationDate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// KeyStoreException is the checked exception KeyStore.setKeyEntry declares, so the refusal
		// reaches callers through the normal path.
		throw new KeyStoreException("Magasin multiple en lecture seule");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Magasin multiple en lecture seule");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Magasin multiple en lecture seule");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Magasin multiple en lecture seule");
	}

	@Override
	public Enumeration<String> engineAliases() {
		List<String> aliases = new ArrayList<String>();
		for (KeyStore keyStore : keyStores.values()) {
			try {
				// Nothing is deduplicated: an alias held by two stores is listed twice.
				aliases.addAll(Collections.list(keyStore.aliases()));
			} catch (KeyStoreException e) {
				// magasin non initialisé : aucun alias
			}
		}
		return Collections.enumeration(aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return getProviderName(alias) != null;
	}

	@Override
	public int engineSize() {
		// Counts the merged list, duplicates included: stores of 2 and 3 aliases sharing one alias
		// give 5, though only 4 distinct names resolve.
		return Collections.list(engineAliases()).size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		KeyStore keyStore = getKeyStore(alias);
		try {
			return keyStore != null && keyStore.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		KeyStore keyStore = getKeyStore(alias);
		try {
			return keyStore != null && keyStore.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		// Searched in map order; the first store that maps the certificate supplies the alias.
		for (KeyStore keyStore : keyStores.values()) {
			try {
				String alias = keyStore.getCertificateAlias(cert);
				if (alias != null) {
					return alias;
				}
			} catch (KeyStoreException e) {
				// magasin non initialisé : rien à trouver
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		// Unchecked, unlike the setters, so it passes through KeyStore.store without being
		// declared there.
		throw new UnsupportedOperationException("Magasin multiple en lecture seule");
	}

	/**
	 * Les magasins réunis sont déjà chargés : rien à lire.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) {
	}
}
