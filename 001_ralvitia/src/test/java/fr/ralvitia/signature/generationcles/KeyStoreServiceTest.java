/*
 * Checks that KeyStoreService returns an empty, already usable JKS store from the SUN provider on
 * this system. It also checks that MultiKeyStore merges several stores, keyed by provider name,
 * into one view. Lookups by alias are answered from whichever store holds the entry, and the
 * provider name is the map key of that store. Deleting an entry through the merged view is
 * refused.
 */
package fr.ralvitia.signature.generationcles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.commun.securite.provider.multi.MultiKeyStore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KeyStoreServiceTest {

    /** Certificat auto-signé "CN=Test" (EC P-256). */
    private static final String CERTIFICAT = "MIIBdDCCARugAwIBAgIUP/3QP73VxPdHz+nqBz+2GRRsVugwCgYIKoZIzj0EAwIwDzENMAsGA1UEAwwEVGVzdDAgFw0yNjEyMTcxMDI1MjNaGA8yMTI2MTEyMzEwMjUyM1owDzENMAsGA1UEAwwEVGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABL3Htd86DC/XpdVtFyx8tA9AkZyeYCtnsoztYrVGsx5tXBYqkvxi1tTYotrDjL5ezhvSJY2BqW0ityhdEOC0nQyjUzBRMB0GA1UdDgQWBBRwJwpx2jONO0Zmqlj8wlheR+MawzAfBgNVHSMEGDAWgBRwJwpx2jONO0Zmqlj8wlheR+MawzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCICTgTq2fzhNJmXKALac4LhL/R3naGXiBIEaZWi7WE95uAiAbyvudzotjqlvJqpFykdRAMSEcOHNgQm7N3w1jDnwgIg==";

    @Test
    void donneUnMagasinVidePourCeSysteme() throws Exception {
        KeyStore magasin = new KeyStoreService().getKeyStore();
        // Linux : magasin JKS du fournisseur SUN
        assertEquals("JKS", magasin.getType());
        assertEquals("SUN", magasin.getProvider().getName());
        // size() only works on a loaded KeyStore, so a result of 0 shows the service hands back a
        // store that is loaded but empty.
        assertEquals(0, magasin.size());
    }

    @Test
    void reunitPlusieursMagasinsEnUn() throws Exception {
        Certificate certificat = certificat();
        KeyStore premier = KeyStore.getInstance("PKCS12");
        // A PKCS12 store must be loaded (here empty, with null stream and password) before
        // setCertificateEntry, which otherwise throws KeyStoreException.
        premier.load(null, null);
        premier.setCertificateEntry("racine", certificat);
        // The service's store is already loaded, so an entry can be added straight away.
        KeyStore second = new KeyStoreService().getKeyStore();
        second.setCertificateEntry("agent", certificat);
        // The map keys are what getProviderName reports, as the assertions below show: "racine"
        // lives in the PKCS12 entry, "agent" in the SUN one.
        Map<String, KeyStore> magasins = new LinkedHashMap<>();
        magasins.put("PKCS12", premier);
        magasins.put("SUN", second);

        MultiKeyStore multi = new MultiKeyStore(magasins);
        multi.load(null, null);
        // One certificate entry from each underlying store gives a size of 2.
        assertEquals(2, multi.size());
        assertEquals("PKCS12", multi.getProviderName("racine"));
        assertEquals("SUN", multi.getProviderName("agent"));
        assertNull(multi.getProviderName("absent"));
        assertTrue(multi.isCertificateEntry("agent"));
        assertEquals(certificat, multi.getCertificate("agent"));
        // Deletion through the merged view throws KeyStoreException, even for an alias that
        // exists.
        assertThrows(KeyStoreException.class, () -> multi.deleteEntry("agent"));
    }

    /**
     * Decodes the constant with the JDK Base64 decoder and parses it as X.509.
     */
    private static Certificate certificat() throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICAT)));
    }
}
