/*
 * KeyStore built over a MultiKeyStoreSpi made from named key stores, able to report the provider
 * behind an alias.
 */
package fr.ralvitia.signature.commun.securite.provider.multi;

import java.security.KeyStore;
import java.util.Map;

public class MultiKeyStore extends KeyStore {
	MultiKeyStoreSpi keyStoreSpi;

	public MultiKeyStore(Map<String,KeyStore> keyStores) {
		this(new MultiKeyStoreSpi(keyStores));
	}

	public MultiKeyStore(MultiKeyStoreSpi keyStoreSpi) {
		// The base KeyStore gets no provider or type, so the field keeps the SPI for
		// getProviderName.
		super(keyStoreSpi, null, null);
		this.keyStoreSpi = keyStoreSpi;
	}

	public final String getProviderName(String alias) {
		return keyStoreSpi.getProviderName(alias);
	}
}
