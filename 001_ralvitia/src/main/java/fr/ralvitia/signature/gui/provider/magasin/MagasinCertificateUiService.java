/*
 * Gathers certificates from the chosen system store and from smart cards, lets the user pick one
 * in a modal dialog, and passes the pick to a listener. initUi collects and filters on the
 * caller's thread. Each dialog, error boxes included, runs on the Swing thread through
 * surThreadSwing, which waits until the dialog closes; the choice comes back through a one-slot
 * array. afficherAvecBoutons and surThreadSwing are public and are reused by the PKCS#12 dialog.
 * The instance is created on first use, and every getInstance call also hands the card library
 * catalogue to Pkcs11Handler.
 */
package fr.ralvitia.signature.gui.provider.magasin;

import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.commun.exception.certificat.ManipulationCertificatException;
import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.securite.provider.CertificatItem;
import fr.ralvitia.signature.commun.securite.provider.TypeOs;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler;
import fr.ralvitia.signature.commun.securite.provider.pkcs11.Pkcs11Handler;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.CertificatUtil.TypeCertificat;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.gui.provider.CertificateSelectUiService;
import fr.ralvitia.signature.gui.provider.magasin.event.MagasinCertificateEvent;
import fr.ralvitia.signature.gui.provider.magasin.event.MagasinCertificateListener;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.xml.pkcs11.Pkcs11LibsType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Choix d'un certificat du magasin du système et des cartes à puce du catalogue PKCS#11, dans
 * une fenêtre modale.
 */
public class MagasinCertificateUiService implements CertificateSelectUiService<MagasinCertificateListener> {

    private static MagasinCertificateUiService instance;

    private MagasinCertificateUiService() {
    }

    /**
     * @param pkcs11LibsType catalogue des bibliothèques des cartes à puce, transmis à Pkcs11Handler (null : aucune carte)
     */
    public static MagasinCertificateUiService getInstance(Pkcs11LibsType pkcs11LibsType) {
        if (instance == null) {
            instance = new MagasinCertificateUiService();
        }
        // This runs even when the instance already exists, so the catalogue from the latest call
        // is the one in force.
        Pkcs11Handler.getInstance().setPkcs11LibsType(pkcs11LibsType);
        return instance;
    }

    /**
     * Affiche la fenêtre et, une fois fermée par "Valider", transmet le certificat choisi.
     *
     * @param modeRestrictionRGS true : ne garder que les certificats de non-répudiation
     * @param verificationCertificatPerime true : les certificats expirés sont écartés ; false :
     *                           ils sont listés et marqués comme tels
     */
    @Override
    public void initUi(final MagasinCertificateListener certificateListener, final TypeOs typeOs, final TypeProvider typeProvider,
                       final boolean modeRestrictionRGS, final boolean verificationCertificatPerime, final TypeCertificat... typesCertificat) {
        final List<CertificatItem> certificats = new ArrayList<CertificatItem>();
        try {
            certificats.addAll(MagasinHandler.getInstance().recupererCertificats(typeProvider, null, modeRestrictionRGS, typesCertificat));
            // Smart-card certificates are appended after those of the chosen store; the check
            // stops PKCS#11 from being read twice when it is the chosen provider.
            if (typeProvider != TypeProvider.PKCS11) {
                certificats.addAll(MagasinHandler.getInstance().recupererCertificats(TypeProvider.PKCS11, null, modeRestrictionRGS, typesCertificat));
            }
        } catch (RecuperationCertificatException e) {
            // A failure on either source drops everything gathered so far and shows its message in
            // an error box.
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
            surThreadSwing(() -> JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(),
                    I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE));
            return;
        }
        if (verificationCertificatPerime) {
            // Filtering after the merge applies it to store and card certificates alike.
            certificats.removeIf(MagasinCertificateUiService::estExpire);
        }
        // When verification is on, a store that holds only expired certificates also ends here,
        // with the same warning.
        if (certificats.isEmpty()) {
            LogManager.getInstance().afficherMessageWarning("Aucun certificat n'est disponible dans le magasin " + typeProvider, getClass());
            surThreadSwing(() -> JOptionPane.showMessageDialog(FenetrePorteuse.parent(), "Aucun certificat n'est disponible",
                    I18nUtil.get("INFORMATION_MESSAGE_ALERTE"), JOptionPane.WARNING_MESSAGE));
            return;
        }

        // The lambda runs on the Swing thread and writes into this slot; surThreadSwing waits for
        // it, so the value is set before the check below.
        final CertificatItem[] choix = new CertificatItem[1];
        surThreadSwing(() -> choix[0] = choisir(certificats));
        // Null covers Annuler, closing the window, and a failure inside surThreadSwing; in each
        // case the listener is not called.
        if (choix[0] != null) {
            LogManager.getInstance().afficherMessageInfo("Certificat choisi : " + choix[0], getClass());
            try {
                // A failure in the listener is only logged; the user sees no message.
                certificateListener.onSelection(new MagasinCertificateEvent(this, choix[0]));
            } catch (ManipulationCertificatException e) {
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
            }
        }
    }

    /**
     * @return le certificat validé, null si la fenêtre est annulée ou fermée.
     */
    private static CertificatItem choisir(List<CertificatItem> certificats) {
        final CertificatItem[] choix = new CertificatItem[1];
        final JDialog dialogue = new JDialog(FenetrePorteuse.parent(), "Sélection du certificat", true);
        // Closing from the window frame disposes the dialog without running the validation action,
        // so the result stays null.
        dialogue.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JList<CertificatItem> liste = new JList<CertificatItem>(certificats.toArray(new CertificatItem[0]));
        liste.setName("listeCertificats");
        liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list is never empty here, because of the check in initUi; the first entry is
        // preselected, and Enter validates it, since Valider is the default button.
        liste.setSelectedIndex(0);
        liste.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Only the label changes, so expired entries stay selectable; they reach the list
                // only when verificationCertificatPerime is false.
                if (estExpire((CertificatItem) value)) {
                    setText(value + " (expiré)");
                }
                return this;
            }
        });

        // afficherAvecBoutons returns only after the modal dialog closes, so choix[0] holds the
        // user's answer, or null if nothing was selected.
        afficherAvecBoutons(dialogue, new JScrollPane(liste), () -> choix[0] = liste.getSelectedValue());
        return choix[0];
    }

    /**
     * Montre la fenêtre modale avec son contenu et les boutons "Valider", qui exécute l'action
     * donnée puis ferme la fenêtre, et "Annuler", qui la ferme seulement.
     */
    public static void afficherAvecBoutons(final JDialog dialogue, Component contenu, final Runnable validation) {
        JButton valider = new JButton("Valider");
        valider.setName("valider");
        valider.addActionListener(e -> {
            // The action reads the fields first; dispose then ends the wait in setVisible.
            validation.run();
            dialogue.dispose();
        });
        JButton annuler = new JButton("Annuler");
        annuler.setName("annuler");
        annuler.addActionListener(e -> dialogue.dispose());

        JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        boutons.add(valider);
        boutons.add(annuler);
        dialogue.getContentPane().add(contenu, BorderLayout.CENTER);
        dialogue.getContentPane().add(boutons, BorderLayout.SOUTH);
        dialogue.getRootPane().setDefaultButton(valider);
        dialogue.pack();
        dialogue.setLocationRelativeTo(dialogue.getOwner());
        // For a modal dialog this call blocks until dispose, which is what lets callers read their
        // result right after it returns.
        dialogue.setVisible(true);
    }

    private static boolean estExpire(CertificatItem certificat) {
        return CertificatUtil.estExpire(certificat.getCertificat());
    }

    /**
     * Exécute l'action (une fenêtre modale) sur le thread de Swing et attend sa fin.
     */
    public static void surThreadSwing(Runnable action) {
        // invokeAndWait throws when called from the event thread itself, so the action runs
        // directly here.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            try {
                // Blocks the calling thread until the action, including any modal dialog it opens,
                // has finished.
                SwingUtilities.invokeAndWait(action);
            } catch (Exception e) {
                // An interruption, or an exception thrown by the action, is logged and swallowed,
                // so the caller's result slot stays null.
                LogManager.getInstance().afficherMessageErreur("Fenêtre indisponible", e, MagasinCertificateUiService.class);
            }
        }
    }
}
