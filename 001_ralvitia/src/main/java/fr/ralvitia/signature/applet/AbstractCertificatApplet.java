package fr.ralvitia.signature.applet;

import org.json.JSONObject;

/**
 * Applet de navigateur qui fait choisir un certificat : le choix est celui des traitements du
 * programme ({@link fr.ralvitia.signature.client.AbstractCertificatApplet}), mais les paramètres
 * viennent de la balise de l'applet et les résultats vont aux fonctions de la page, par l'hôte de
 * l'applet.
 */
public abstract class AbstractCertificatApplet extends fr.ralvitia.signature.client.AbstractCertificatApplet {

    private static final long serialVersionUID = 1L;

    public AbstractCertificatApplet() {
        super((JSONObject) null);
    }

    @Override
    public String getParameterAvecMessage(String nom) {
        return lireParametreApplet(nom);
    }

    @Override
    protected void appellerMethodeJavascript(String methodeJavascript, String... parametres) {
        appellerPage(methodeJavascript, false, parametres);
    }

    @Override
    protected void appellerMethodeJavascript(String methodeJavascript, boolean verbeux, String... parametres) {
        appellerPage(methodeJavascript, verbeux, parametres);
    }

    @Override
    protected void lireLogs(Class clazz) {
        transmettreJournal(clazz);
    }
}
