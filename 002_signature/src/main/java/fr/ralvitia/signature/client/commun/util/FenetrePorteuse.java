/*
 * Provides a 1x1 undecorated, visible JFrame used as the parent of dialogs, and gives newly opened
 * frames and dialogs the application icons. parent creates this carrier lazily on the Swing
 * thread. installerIcones registers a global window listener that sets icons on opening windows.
 * After any other window closes, the listener schedules libererSiSeule to dispose the carrier once
 * nothing else is showing. The mutable static fields are volatile, and the carrier is only created
 * on the Swing event thread.
 */
package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.logging.LogManager;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Fenetre porteuse de 1x1 pixel, sans decoration, servant de parent aux
 * dialogues et portant les icones de l'application.
 *
 * Les icones sont aussi posees sur chaque fenetre qui s'ouvre.
 */
public final class FenetrePorteuse {

    public static final String TITRE = "IntelSign";

    private static final String[] ICONES = {
        "/intelsign-16.png", "/intelsign-32.png", "/intelsign-48.png", "/intelsign-128.png"
    };

    private static volatile JFrame fenetre;
    private static volatile List<Image> icones;
    /**
     * Set only after the listener is registered, so a failed registration leaves later calls free
     * to retry.
     */
    private static volatile boolean iconesInstallees;

    private FenetrePorteuse() {
    }

    /**
     * Installe un ecouteur global des evenements de fenetre : pose les icones
     * sur chaque fenetre ouverte et libere la porteuse quand les autres
     * fenetres sont fermees.
     */
    public static void installerIcones() {
        if (iconesInstallees) {
            return;
        }
        try {
            // Computed once: if no icon resource is found, opened windows are left untouched for
            // the life of the listener.
            final boolean avecIcones = !icones().isEmpty();
            Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent event) {
                    if (!(event.getSource() instanceof Window)) {
                        return;
                    }
                    if (event.getID() == WindowEvent.WINDOW_OPENED && avecIcones) {
                        poserIcone((Window) event.getSource());
                    } else if (event.getID() == WindowEvent.WINDOW_CLOSED
                            && event.getSource() != fenetre) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                libererSiSeule();
                            }
                        });
                    }
                }
            }, AWTEvent.WINDOW_EVENT_MASK);
            iconesInstallees = true;
        } catch (Throwable t) {
            LogManager.getInstance().afficherMessageErreur(
                    "Icone des fenetres non installee : " + t, FenetrePorteuse.class);
        }
    }

    private static void poserIcone(Window window) {
        if (!(window instanceof Frame) && !(window instanceof Dialog)) {
            return;
        }
        // Windows that already carry icons keep them.
        if (window.getIconImages().isEmpty()) {
            window.setIconImages(icones());
        }
    }

    /**
     * Libere la porteuse quand plus aucune autre fenetre n'est visible.
     */
    private static void libererSiSeule() {
        JFrame porteuse = fenetre;
        if (porteuse == null) {
            return;
        }
        // Any other window that is still showing keeps the carrier alive.
        for (Window window : Window.getWindows()) {
            if (window != porteuse && window.isShowing()) {
                return;
            }
        }
        // The field is cleared before dispose, so the next parent call builds a fresh carrier.
        fenetre = null;
        porteuse.dispose();
    }

    /**
     * Fenetre porteuse, creee a la demande sur le thread Swing ; null si la
     * creation echoue.
     */
    public static JFrame parent() {
        // The first check is unsynchronized; the second runs on the Swing thread, which serializes
        // creation.
        if (fenetre == null) {
            try {
                Runnable creation = new Runnable() {
                    @Override
                    public void run() {
                        if (fenetre == null) {
                            fenetre = creer();
                        }
                    }
                };
                // invokeAndWait throws when called from the event thread, hence the direct run
                // there.
                if (SwingUtilities.isEventDispatchThread()) {
                    creation.run();
                } else {
                    SwingUtilities.invokeAndWait(creation);
                }
            } catch (Throwable t) {
                LogManager.getInstance().afficherMessageErreur(
                        "Fenetre porteuse indisponible : " + t, FenetrePorteuse.class);
                // Any failure, including interruption while waiting, is logged and yields null
                // rather than propagating.
                return null;
            }
        }
        return fenetre;
    }

    private static JFrame creer() {
        JFrame frame = new JFrame(TITRE);
        // Close requests are ignored; only libererSiSeule disposes the carrier.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setUndecorated(true);
        frame.setResizable(false);
        frame.setIconImages(icones());
        frame.setSize(1, 1);
        // A null argument centers the frame on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.toFront();
        return frame;
    }

    private static List<Image> icones() {
        if (icones == null) {
            List<Image> images = new ArrayList<Image>();
            for (String chemin : ICONES) {
                URL url = FenetrePorteuse.class.getResource(chemin);
                if (url != null) {
                    images.add(Toolkit.getDefaultToolkit().getImage(url));
                }
            }
            // The list is cached even when empty, so missing resources are not looked up again.
            icones = images;
        }
        return icones;
    }
}
