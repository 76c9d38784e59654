/*
 * Creates an empty KeyStore whose type follows the operating system name given by Util. The type,
 * and for JKS the provider name, are looked up in KeyTypeProvider.providers. Checked failures are
 * printed and swallowed, so getKeyStore returns null if getInstance fails and an unloaded store if
 * load fails.
 */
package fr.ralvitia.signature.generationcles;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.commons.lang.NotImplementedException;

public class KeyStoreService {

    public KeyStore getKeyStore() {
        KeyTypeProviderEnum provider = Util.determinerProvider();
        Util.determinerOs();

        KeyStore keyStore = null;
        try {
            // On Windows, determinerProvider yields MSCAPI, which reaches the default branch and
            // throws NotImplementedException; that exception is unchecked and is not caught here.
            switch (provider) {
                case APPLE:
                case PKCS11:
                case PKCS12:
                case BC:
                    keyStore = KeyStore.getInstance(KeyTypeProvider.providers.get(provider).getType());
                    break;
                case JKS:
                    keyStore = KeyStore.getInstance(KeyTypeProvider.providers.get(provider).getType(), KeyTypeProvider.providers.get(provider).getNom());
                    break;
                default:
                    throw new NotImplementedException();
            }
            // Loading with a null stream and password initialises an empty store, and a KeyStore
            // must be loaded before any other use.
            keyStore.load(null, null);
        } catch (KeyStoreException e) {
            e.printStackTrace();  
        } catch (NoSuchProviderException e) {
            e.printStackTrace();  
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();  
        } catch (CertificateException e) {
            e.printStackTrace();  
        } catch (IOException e) {
            e.printStackTrace();  
        }
        return keyStore;
    }

    /**
     * Calls load(null, null) on the given store, the way to initialise an empty one, and returns
     * the same instance whether or not loading fails.
     */
    public KeyStore store(KeyStore keyStore) {
        try {
            keyStore.load(null, null);
            return keyStore;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();  
        } catch (CertificateException e) {
            e.printStackTrace();  
        } catch (IOException e) {
            e.printStackTrace();  
        }
        return keyStore;
    }
}
