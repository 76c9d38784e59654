/*
 * Asks for the path of a PKCS#12 file and its password in a modal dialog, then passes both to a
 * Pkcs12CertificateListener. The dialog runs on the Swing thread through
 * MagasinCertificateUiService.surThreadSwing, which waits for it to close, and its buttons come
 * from afficherAvecBoutons. The answer comes back through a one-slot array as a two-element array:
 * path first, then password. The instance is created on first use.
 */
package fr.ralvitia.signature.gui.provider.pkcs12;

import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.commun.exception.certificat.ManipulationCertificatException;
import fr.ralvitia.signature.commun.securite.provider.TypeOs;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.util.CertificatUtil.TypeCertificat;
import fr.ralvitia.signature.gui.provider.CertificateSelectUiService;
import fr.ralvitia.signature.gui.provider.magasin.MagasinCertificateUiService;
import fr.ralvitia.signature.gui.provider.pkcs12.event.Pkcs12CertificateEvent;
import fr.ralvitia.signature.gui.provider.pkcs12.event.Pkcs12CertificateListener;
import fr.ralvitia.signature.logging.LogManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Choix d'un fichier PKCS#12 et saisie de son mot de passe, dans une fenêtre modale.
 */
public class Pkcs12CertificateUiService implements CertificateSelectUiService<Pkcs12CertificateListener> {

    private static Pkcs12CertificateUiService instance;

    private Pkcs12CertificateUiService() {
    }

    public static Pkcs12CertificateUiService getInstance() {
        if (instance == null) {
            instance = new Pkcs12CertificateUiService();
        }
        return instance;
    }

    /**
     * Affiche la fenêtre et, une fois fermée par "Valider", transmet le chemin, le mot de passe et la
     * vérification des certificats périmés ; les autres paramètres ne servent pas : le fichier est
     * lu par Pkcs12Handler.
     */
    @Override
    public void initUi(final Pkcs12CertificateListener certificateListener, final TypeOs typeOs, final TypeProvider typeProvider,
                       final boolean modeRestrictionRGS, final boolean verificationCertificatPerime, final TypeCertificat... typesCertificat) {
        // choix[0] stays null when the dialog is cancelled or closed, or when surThreadSwing
        // fails; no event is sent then.
        final String[][] choix = new String[1][];
        MagasinCertificateUiService.surThreadSwing(() -> choix[0] = saisir());
        if (choix[0] != null) {
            // Only the path is logged; the password is left out.
            LogManager.getInstance().afficherMessageInfo("Fichier PKCS#12 choisi : " + choix[0][0], getClass());
            try {
                // Index 0 is the path and index 1 the password, in the order set at validation;
                // empty fields arrive as empty strings.
                certificateListener.onSelection(new Pkcs12CertificateEvent(this, choix[0][0], choix[0][1], verificationCertificatPerime));
            } catch (ManipulationCertificatException e) {
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
            }
        }
    }

    /**
     * @return le chemin et le mot de passe validés, null si la fenêtre est annulée ou fermée.
     */
    private static String[] saisir() {
        final String[][] choix = new String[1][];
        final JDialog dialogue = new JDialog(FenetrePorteuse.parent(), "Sélection du certificat PKCS#12", true);
        dialogue.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JTextField chemin = new JTextField(30);
        chemin.setName("cheminFichierP12");
        JButton parcourir = new JButton("Parcourir...");
        parcourir.setName("parcourir");
        parcourir.addActionListener(e -> {
            JFileChooser selecteur = new JFileChooser();
            // The filter only narrows what the browser shows, with extensions matched regardless
            // of case; a path typed by hand in the text field can name any file.
            selecteur.setFileFilter(new FileNameExtensionFilter("Certificats PKCS#12 (*.p12, *.pfx)", "p12", "pfx"));
            if (selecteur.showOpenDialog(dialogue) == JFileChooser.APPROVE_OPTION) {
                // The absolute path makes the value independent of the working directory.
                chemin.setText(selecteur.getSelectedFile().getAbsolutePath());
            }
        });
        final JPasswordField motDePasse = new JPasswordField(30);
        motDePasse.setName("motDePasse");

        JPanel ligneFichier = new JPanel(new BorderLayout(5, 0));
        ligneFichier.add(chemin, BorderLayout.CENTER);
        ligneFichier.add(parcourir, BorderLayout.EAST);
        // Four rows: the file label, the path field with its Parcourir button, the password label,
        // and the password field.
        JPanel champs = new JPanel(new GridLayout(4, 1, 0, 5));
        champs.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        champs.add(new JLabel("Fichier PKCS#12 :"));
        champs.add(ligneFichier);
        champs.add(new JLabel("Mot de passe :"));
        champs.add(motDePasse);

        MagasinCertificateUiService.afficherAvecBoutons(dialogue, champs,
                () -> choix[0] = new String[]{chemin.getText(), new String(motDePasse.getPassword())});
        return choix[0];
    }
}
