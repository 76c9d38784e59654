package fr.ralvitia.signature.commun.securite.provider.pkcs11;

import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler;
import fr.ralvitia.signature.commun.securite.provider.multi.MultiKeyStore;
import fr.ralvitia.signature.gui.provider.magasin.MagasinCertificateUiService;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.xml.pkcs11.LibType;
import fr.ralvitia.signature.xml.pkcs11.Pkcs11LibType;
import fr.ralvitia.signature.xml.pkcs11.Pkcs11LibsType;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Accès aux cartes à puce par SunPKCS11, avec les bibliothèques du catalogue PKCS#11 de la
 * plateforme présentes sur le poste. Le code PIN de chaque carte est demandé à sa première
 * ouverture, puis la carte reste ouverte pour la session.
 */
public final class Pkcs11Handler {

    private static Pkcs11Handler instance;

    private Pkcs11LibsType pkcs11LibsType;

    /**
     * Fournisseurs SunPKCS11 déjà configurés, par chemin de bibliothèque.
     */
    private final Map<String, Provider> providers = new HashMap<String, Provider>();

    /**
     * Magasins des cartes ouverts avec leur code PIN, par chemin de bibliothèque.
     */
    private final Map<String, KeyStore> magasins = new HashMap<String, KeyStore>();

    private Pkcs11Handler() {
    }

    public static synchronized Pkcs11Handler getInstance() {
        if (instance == null) {
            instance = new Pkcs11Handler();
        }
        return instance;
    }

    /**
     * Catalogue des bibliothèques PKCS#11 (null : aucune carte).
     */
    public void setPkcs11LibsType(Pkcs11LibsType pkcs11LibsType) {
        this.pkcs11LibsType = pkcs11LibsType;
    }

    /**
     * @return un magasin réunissant les cartes lisibles par les bibliothèques du catalogue.
     */
    public KeyStore getKeyStore() throws RecuperationCertificatException {
        Map<String, KeyStore> cartes = new LinkedHashMap<String, KeyStore>();
        if (pkcs11LibsType != null) {
            for (Pkcs11LibType fabricant : pkcs11LibsType.getPkcs11Lib()) {
                for (LibType lib : fabricant.getLibs().getLib()) {
                    KeyStore magasin = getKeyStore(lib);
                    if (magasin != null) {
                        cartes.put(magasin.getProvider().getName(), magasin);
                    }
                }
            }
        }
        try {
            KeyStore keyStore = new MultiKeyStore(cartes);
            keyStore.load(null, null);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new RecuperationCertificatException("Impossible de réunir les magasins des cartes à puce", e);
        }
    }

    /**
     * @return la bi-clé de la carte sous cet alias, null si aucune carte ne le porte.
     */
    public KeyPair getKeyPair(String alias) throws RecuperationCertificatException {
        return MagasinHandler.lireBiCle(getKeyStore(), alias);
    }

    /**
     * @return le magasin de la carte ouvert avec son code PIN, null si la bibliothèque est absente
     * du poste, si aucune carte n'est lisible ou si l'utilisateur annule la saisie du code.
     */
    private KeyStore getKeyStore(LibType lib) throws RecuperationCertificatException {
        String chemin = lib.getChemin();
        KeyStore magasin = magasins.get(chemin);
        if (magasin != null || !new File(chemin).isFile()) {
            return magasin;
        }
        try {
            Provider provider = providers.get(chemin);
            if (provider == null) {
                // Les barres obliques inverses seraient lues comme des échappements entre guillemets
                provider = Security.getProvider("SunPKCS11").configure("--name=Ralvitia" + providers.size()
                        + "\nlibrary=\"" + chemin.replace('\\', '/') + "\"");
                Security.addProvider(provider);
                providers.put(chemin, provider);
                LogManager.getInstance().afficherMessageInfo("Bibliothèque PKCS#11 chargée : " + chemin, getClass());
            }
            magasin = KeyStore.getInstance("PKCS11", provider);
        } catch (RuntimeException | KeyStoreException e) {
            LogManager.getInstance().afficherMessageWarning("Aucune carte à puce lisible par la bibliothèque " + chemin, e, getClass());
            return null;
        }

        char[] pin = demanderPin(lib.getValue());
        if (pin == null) {
            LogManager.getInstance().afficherMessageWarning("Saisie du code PIN annulée : la carte " + lib.getValue() + " est ignorée", getClass());
            return null;
        }
        try {
            magasin.load(null, pin);
        } catch (IOException | GeneralSecurityException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new RecuperationCertificatException("Le code PIN de la carte à puce " + lib.getValue() + " est incorrect", e);
            }
            throw new RecuperationCertificatException("La carte à puce " + lib.getValue() + " est illisible", e);
        }
        magasins.put(chemin, magasin);
        return magasin;
    }

    /**
     * Demande le code PIN dans une fenêtre modale, sur le thread Swing.
     *
     * @return le code saisi, null si l'utilisateur annule.
     */
    private char[] demanderPin(final String libelle) {
        final char[][] pin = new char[1][];
        Runnable saisie = () -> {
            JPasswordField champ = new JPasswordField(12);
            champ.setName("codePin");
            JButton valider = new JButton("Valider");
            valider.setName("valider");
            JButton annuler = new JButton("Annuler");
            annuler.setName("annuler");
            JOptionPane pane = new JOptionPane(new Object[]{"Code PIN de la carte " + libelle + " :", champ},
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{valider, annuler}, valider);
            valider.addActionListener(e -> pane.setValue(valider));
            annuler.addActionListener(e -> pane.setValue(annuler));
            JDialog dialogue = pane.createDialog(FenetrePorteuse.parent(), "Code PIN");
            dialogue.setVisible(true);
            dialogue.dispose();
            if (pane.getValue() == valider) {
                pin[0] = champ.getPassword();
            }
        };
        MagasinCertificateUiService.surThreadSwing(saisie);
        return pin[0];
    }
}
