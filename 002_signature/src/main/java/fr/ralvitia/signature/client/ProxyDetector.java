package fr.ralvitia.signature.client;

import fr.ralvitia.signature.logging.LogManager;

import java.net.ProxySelector;

/**
 * Fait suivre aux connexions HTTP le proxy configuré sur le poste, avant le premier appel réseau.
 */
public final class ProxyDetector {

    private ProxyDetector() {
    }

    public static ProxySelector getProxy() {
        System.setProperty("java.net.useSystemProxies", "true");
        ProxySelector selecteur = ProxySelector.getDefault();
        LogManager.getInstance().afficherMessageInfo("Proxy : configuration du système utilisée (" + selecteur + ")", ProxyDetector.class);
        return selecteur;
    }
}
