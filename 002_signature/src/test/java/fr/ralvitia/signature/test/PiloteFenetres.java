/*
 * Drives Swing windows from a test thread. Windows are found by polling Window.getWindows until a
 * component matching a predicate appears, and components by depth-first search of the container
 * tree. Actions on them are queued on the Swing event thread without waiting. The nested responder
 * polls in its own daemon thread, typing the test PIN into PIN dialogs and closing other message
 * dialogs while recording their text.
 */
package fr.ralvitia.signature.test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Joue l'utilisateur devant les fenêtres Swing du programme (sous Xvfb) : attend une fenêtre,
 * remplit ses champs nommés, clique ses boutons, répond aux boîtes de message.
 */
public final class PiloteFenetres {

    private PiloteFenetres() {
    }

    /** Attend une fenêtre affichée qui contient un composant répondant au critère. */
    public static Window attendre(Predicate<Component> critere, long delaiMs) throws InterruptedException {
        // Polls every 100 ms until the deadline; only showing windows count, and the first match
        // in Window.getWindows order is returned.
        long fin = System.currentTimeMillis() + delaiMs;
        while (System.currentTimeMillis() < fin) {
            for (Window fenetre : Window.getWindows()) {
                if (fenetre.isShowing() && trouver(fenetre, critere) != null) {
                    return fenetre;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Aucune fenêtre attendue n'est apparue");
    }

    public static Window attendreNom(String nomComposant, long delaiMs) throws InterruptedException {
        return attendre(c -> nomComposant.equals(c.getName()), delaiMs);
    }

    /**
     * Depth-first in component order: a child is tested before its own children. The container
     * passed in is never tested itself, and null means no match.
     */
    public static Component trouver(Container conteneur, Predicate<Component> critere) {
        for (Component composant : conteneur.getComponents()) {
            if (critere.test(composant)) {
                return composant;
            }
            if (composant instanceof Container) {
                Component trouve = trouver((Container) composant, critere);
                if (trouve != null) {
                    return trouve;
                }
            }
        }
        return null;
    }

    /** Agit sur le composant nommé de la fenêtre, sur le thread de Swing. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> void agir(Window fenetre, String nom, Consumer<T> action) throws Exception {
        // The cast is unchecked, so a component of the wrong type only fails when the action runs
        // on the Swing thread.
        T composant = (T) trouver(fenetre, c -> nom.equals(c.getName()));
        if (composant == null) {
            throw new AssertionError("Composant absent : " + nom);
        }
        // invokeLater returns at once, so the action may not have run when agir returns;
        // successive calls still run in their order.
        SwingUtilities.invokeLater(() -> action.accept(composant));
    }

    public static void saisir(Window fenetre, String nom, String texte) throws Exception {
        PiloteFenetres.<JTextComponent>agir(fenetre, nom, champ -> champ.setText(texte));
    }

    public static void cliquer(Window fenetre, String nom) throws Exception {
        PiloteFenetres.<AbstractButton>agir(fenetre, nom, AbstractButton::doClick);
    }

    /** Choisit le fichier dans la boîte de sélection de fichiers qui s'ouvre. */
    public static void choisirFichiers(long delaiMs, java.io.File... fichiers) throws Exception {
        Window fenetre = attendre(c -> c instanceof JFileChooser, delaiMs);
        JFileChooser selecteur = (JFileChooser) trouver(fenetre, c -> c instanceof JFileChooser);
        SwingUtilities.invokeLater(() -> {
            // A single-selection chooser takes only the first file, so at least one file must be
            // passed.
            if (selecteur.isMultiSelectionEnabled()) {
                selecteur.setSelectedFiles(fichiers);
            } else {
                selecteur.setSelectedFile(fichiers[0]);
            }
            selecteur.approveSelection();
        });
    }

    /**
     * Ferme chaque boîte de message (JOptionPane) affichée jusqu'à l'arrêt, en gardant son texte,
     * et répond à la demande de code PIN de la carte à puce de test.
     */
    public static class RepondeurMessages implements AutoCloseable {
        private final List<String> messages = new ArrayList<>();
        /**
         * Identity-based set of windows already handled, so each dialog is answered or closed once
         * even though polling sees it many times.
         */
        private final java.util.Set<Window> vues = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        /**
         * volatile so that close, called from another thread, is seen by the polling loop.
         */
        private volatile boolean actif = true;
        private final Thread thread = new Thread(() -> {
            while (actif) {
                for (Window fenetre : Window.getWindows()) {
                    Component pane = fenetre instanceof Dialog && fenetre.isShowing()
                            ? trouver(fenetre, c -> c instanceof JOptionPane) : null;
                    // A dialog holding a component named codePin is taken as the PIN request.
                    if (pane != null && trouver((Container) pane, c -> "codePin".equals(c.getName())) != null && vues.add(fenetre)) {
                        try {
                            saisir(fenetre, "codePin", JetonSoftHsm.PIN);
                            cliquer(fenetre, "valider");
                        } catch (Exception e) {
                            // The exception ends the polling thread, so no later dialog is
                            // answered.
                            throw new IllegalStateException(e);
                        }
                    } else if (pane != null && trouver((Container) pane, c -> c instanceof JTextComponent && ((JTextComponent) c).isEditable()) == null
                            && vues.add(fenetre)) {
                        // Other dialogs without an editable text field are plain messages; HTML
                        // tags become spaces, whitespace is collapsed and entities unescaped, so
                        // <html>Fichier<br>signé</html> gives Fichier signé.
                        Object message = ((JOptionPane) pane).getMessage();
                        String texte = message instanceof JTextComponent
                                ? org.apache.commons.lang.StringEscapeUtils.unescapeHtml(((JTextComponent) message).getText()
                                        .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim())
                                : String.valueOf(message);
                        // The list is filled here and copied by messages() from the caller's
                        // thread, so both lock it.
                        synchronized (messages) {
                            messages.add(texte);
                        }
                        System.out.println("MESSAGE : " + texte);
                        SwingUtilities.invokeLater(fenetre::dispose);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });

        public RepondeurMessages() {
            thread.setDaemon(true);
            thread.start();
        }

        public List<String> messages() {
            synchronized (messages) {
                return new ArrayList<>(messages);
            }
        }

        @Override
        public void close() {
            // Stops the loop at its next check; the thread is a daemon, so it never keeps the JVM
            // alive.
            actif = false;
        }
    }
}
