/*
 * Downloads the platform's catalogue of PKCS#11 libraries through ProxyHttpClient and unmarshals
 * it with JAXBService. The package of Pkcs11LibsType serves as the JAXB context path.
 */
package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.client.ProxyHttpClient;
import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.xml.pkcs11.Pkcs11LibsType;

import java.io.IOException;
import java.net.URL;

import javax.xml.bind.JAXBElement;

/**
 * Catalogue des bibliothèques PKCS#11 (cartes à puce) publié par la plateforme.
 */
public final class JaxbPkcs11Util {

    private JaxbPkcs11Util() {
    }

    /**
     * Télécharge et lit le catalogue (racine &lt;pkcs11Libs&gt;).
     */
    public static Pkcs11LibsType getPkcs11LibsType(URL url) throws TransfertExecutionException {
        String xml;
        try {
            // Any IOException from the download is rethrown as TransfertExecutionException naming
            // the URL.
            xml = new ProxyHttpClient().callGet(url.toString());
        } catch (IOException e) {
            throw new TransfertExecutionException("Impossible de télécharger le catalogue PKCS#11 : " + url, e);
        }
        // The root comes back wrapped in a JAXBElement, which is unwrapped to the catalogue; a
        // parse error surfaces from JAXBService as RalvitiaRuntimeException, not as
        // TransfertExecutionException.
        JAXBElement<?> catalogue = (JAXBElement<?>) JAXBService.instance().getAsObject(xml, Pkcs11LibsType.class.getPackage().getName(), "UTF-8");
        return (Pkcs11LibsType) catalogue.getValue();
    }
}
