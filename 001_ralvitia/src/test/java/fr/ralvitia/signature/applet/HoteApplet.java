/*
 * Serves as both AppletStub and AppletContext, so an applet runs without a browser. Parameters
 * come from a map, getAppletContext returns the host itself, and each showDocument call is
 * recorded in appels and printed. charger builds the applet by reflection, attaches the stub and
 * calls init. main turns command-line arguments into parameters and page calls, then invokes each
 * call on the applet in the given order.
 */
package fr.ralvitia.signature.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exemple d'hôte d'applet, à la place du navigateur : il donne à l'applet les paramètres de sa
 * balise, appelle init() puis, dans l'ordre, les méthodes que la page appelle ensuite, et écrit
 * chaque appel d'une fonction de la page qu'il reçoit.
 * Usage : HoteApplet classeDeLApplet [nom=valeur...] [methode() | methode(argument)...]
 */
public class HoteApplet implements AppletStub, AppletContext {

    private final Map<String, String> parametres;

    /** Les appels de fonctions de la page reçus ("javascript:fonction(...)"). */
    public final List<String> appels = new CopyOnWriteArrayList<>();

    public HoteApplet(Map<String, String> parametres) {
        this.parametres = parametres;
    }

    /** Crée l'applet, lui donne cet hôte et l'initialise. */
    public <A extends AbstractApplet> A charger(Class<A> classe) throws Exception {
        // The applet needs an accessible no-argument constructor, and setStub must come before
        // init so that getParameter calls made in init reach this host.
        A applet = classe.getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.init();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parametres = new HashMap<>();
        List<String> appelsDeLaPage = new ArrayList<>();
        // Index 0 holds the applet class name, so parameters and calls start at index 1.
        for (int i = 1; i < args.length; i++) {
            if (args[i].matches("\\w+\\(.*\\)")) {
                appelsDeLaPage.add(args[i]);
            } else {
                parametres.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
        }
        AbstractApplet applet = new HoteApplet(parametres).charger(Class.forName(args[0]).asSubclass(AbstractApplet.class));
        for (String appel : appelsDeLaPage) {
            String methode = appel.substring(0, appel.indexOf('('));
            // The argument is everything between the first '(' and the last character, so
            // initialiser(f(x)) passes f(x); an empty argument selects the no-argument method,
            // otherwise a single String parameter.
            String argument = appel.substring(appel.indexOf('(') + 1, appel.length() - 1);
            if (argument.isEmpty()) {
                applet.getClass().getMethod(methode).invoke(applet);
            } else {
                applet.getClass().getMethod(methode, String.class).invoke(applet, argument);
            }
        }
    }

    @Override
    public void showDocument(URL url) {
        // appels is a CopyOnWriteArrayList, so tests can read it from their own thread while the
        // applet adds to it.
        appels.add(url.toString());
        System.out.println("Appel de la page : " + url);
    }

    @Override
    public void showDocument(URL url, String cible) {
        // The target frame is ignored, so both overloads record calls the same way.
        showDocument(url);
    }

    @Override
    public String getParameter(String nom) {
        return parametres.get(nom);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return null;
    }

    @Override
    public URL getCodeBase() {
        return null;
    }

    @Override
    public void appletResize(int largeur, int hauteur) {
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return null;
    }

    @Override
    public Applet getApplet(String nom) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    @Override
    public void showStatus(String statut) {
    }

    @Override
    public void setStream(String cle, InputStream flux) {
    }

    @Override
    public InputStream getStream(String cle) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
