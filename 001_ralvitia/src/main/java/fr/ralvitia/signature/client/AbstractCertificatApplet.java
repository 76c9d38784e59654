package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.commun.util.JaxbPkcs11Util;
import fr.ralvitia.signature.commun.exception.certificat.ManipulationCertificatException;
import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.provider.TypeOs;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler;
import fr.ralvitia.signature.commun.securite.provider.pkcs11.Pkcs11Handler;
import fr.ralvitia.signature.commun.securite.provider.pkcs12.Pkcs12Handler;
import fr.ralvitia.signature.commun.util.CertificatUtil.TypeCertificat;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.gui.provider.magasin.MagasinCertificateUiService;
import fr.ralvitia.signature.gui.provider.magasin.event.MagasinCertificateEvent;
import fr.ralvitia.signature.gui.provider.magasin.event.MagasinCertificateListener;
import fr.ralvitia.signature.gui.provider.pkcs12.Pkcs12CertificateUiService;
import fr.ralvitia.signature.gui.provider.pkcs12.event.Pkcs12CertificateEvent;
import fr.ralvitia.signature.gui.provider.pkcs12.event.Pkcs12CertificateListener;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.xml.pkcs11.Pkcs11LibsType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.json.JSONObject;

/**
 * Classe implémentant les fonctions liées à la sélection du certificat. Les
 * method abstract doive être implémenté pour supporter d'autre traitement.
 */
public abstract class AbstractCertificatApplet extends AbstractClientApplet
        implements MagasinCertificateListener, Pkcs12CertificateListener {

    private static final long serialVersionUID = 1L;

    /**
     * The string value is the applet parameter name read in init.
     */
    protected static final String PARAM_URL_PKCS11_REF_XML = "urlPkcs11LibRefXml";

    protected static final String PARAM_MODE_RGS = "modeRestrictionRGS";

    /**
     * The string value is the applet parameter name read in init. The constant name is kept as is.
     */
    protected static final String PARAM_VERIFICATION_CERTIFICAT_PERMIE = "verificationCertificatPerime";

    protected Set<TypeCertificat> typeCertificats = new HashSet<TypeCertificat>();

    protected TypeProvider provider;

    private boolean modeRestrictionRGS;

    private boolean verificationCertificatPerime = true;

    protected URL urlPkcs11LibRefXml;

    /**
     * The JSON configuration is handed to the parent, which init reads parameters from.
     */
    public AbstractCertificatApplet(final JSONObject json) {
        super(json);
    }

    /**
     * Permet d'initialiser l'applet à partir de ses parametres : provider,
     * url du descripteur pkcs11, mode RGS et vérification de péremption
     */
    public void init() {
        // Parent initialisation runs before any parameter is read here.
        super.init();

        // The provider is always detected automatically, and no applet parameter overrides it. If
        // it is null, certificate selection only logs that no provider is defined.
        final TypeProvider typeProvider = Util.determinerProvider();
        LogManager.getInstance().afficherMessageInfo("Provider déterminé automatiquement : " + typeProvider,
                getClass());
        setProvider(typeProvider);

        final String url = getParameterAvecMessage(PARAM_URL_PKCS11_REF_XML);
        try {
            // If the URL is malformed, the field keeps its previous value, which is null on first
            // init. The descriptor download is then skipped at selection time.
            this.setUrlPkcs11LibRefXml(url);
            LogManager.getInstance()
                    .afficherMessageInfo(
                            "L'url du fichier xml contenant les lib des fabriquants implémentant le format pkcs11 : "
                                    + urlPkcs11LibRefXml, getClass());
        } catch (MalformedURLException e) {
            LogManager
                    .getInstance()
                    .afficherMessageWarning(
                            "L'url du fichier xml contenant les lib des fabriquants implémentant le format pkcs11 "
                                    + "n'est pas une url valide : " + url, getClass());
        }
        // The parameter is optional. Without it, RGS restriction stays false.
        final String modeRGS = getParameterAvecMessage(PARAM_MODE_RGS);
        if (modeRGS != null) {
            this.setModeRestrictionRGS(Boolean.valueOf(modeRGS));
        }

        // Without this parameter, the expiry check stays at its default of true. Boolean.valueOf
        // returns true only for "true" in any case, so values like "1" or "yes" turn the check
        // off.
        final String verificationCertificatPerimeAsStr = getParameterAvecMessage(PARAM_VERIFICATION_CERTIFICAT_PERMIE);
        if (verificationCertificatPerimeAsStr != null) {
            this.setVerificationCertificatPerime(Boolean.valueOf(verificationCertificatPerimeAsStr));
        }
    }

    protected void selectionnerCertificat() {
        // This uses the provider detected in init and the restriction set as it stands at call
        // time.
        selectionnerCertificat(this.provider, getTypeCertificats());
    }

    protected void selectionnerCertificat(final TypeProvider provider) {
        selectionnerCertificat(provider, getTypeCertificats());
    }

    /**
     * Ouvre le Dialog pour sélectionner le certificat avec lequel signer le
     * document
     *
     * @param provider
     * @param typeCertificats
     */
    protected void selectionnerCertificat(final TypeProvider provider, final TypeCertificat... typeCertificats) {
        LogManager
                .getInstance()
                .afficherMessageInfo(
                        "Initialisation de la partie graphique de sélection du Certificat en fonction du type de provider",
                        getClass());
        LogManager.getInstance().afficherMessageInfo("Le type d'os est : " + os, getClass());

        // créé la fenêtre de sélection du certificat si un provider est défini
        if (provider != null) {
            LogManager.getInstance().afficherMessageInfo("Le provider sélectionné est : " + provider, getClass());
            Pkcs11LibsType pkcs11LibsType = null;
            switch (provider) {
                // MSCAPI, APPLE and PKCS11 all open the same store selection UI. They differ only
                // by the provider passed in.
                case MSCAPI:
                case APPLE:
                case PKCS11:
                    try {
                        // The descriptor is downloaded only when the URL protocol starts with
                        // "http", which covers http and https. A null URL, an invalid URL or a
                        // file URL leaves pkcs11LibsType null, and the store UI still opens.
                        if (this.urlPkcs11LibRefXml != null && !Util.estVide(this.urlPkcs11LibRefXml.getProtocol())
                                && this.urlPkcs11LibRefXml.getProtocol().startsWith("http")) {
                            pkcs11LibsType = JaxbPkcs11Util.getPkcs11LibsType(this.urlPkcs11LibRefXml);
                        }
                    } catch (TransfertExecutionException e) {
                        LogManager.getInstance().afficherMessageWarning(
                                "Aucune librairie pkcs11 n'a été trouvé dans le descripteur xml se trouvant à l'url : "
                                        + urlPkcs11LibRefXml, getClass());
                    }
                    // The restriction types are passed as given. An empty array is what the
                    // cleared restriction set produces.
                    MagasinCertificateUiService.getInstance(pkcs11LibsType).initUi(this, os, provider,
                            this.modeRestrictionRGS, this.verificationCertificatPerime, typeCertificats);
                    break;
                case PKCS12:
                    // PKCS12 always gets an empty type array, so restrictions added with the
                    // ajouterRestriction methods do not reach this UI.
                    Pkcs12CertificateUiService.getInstance().initUi(this, os, provider, this.modeRestrictionRGS,
                            this.verificationCertificatPerime, new TypeCertificat[]{});
                    break;
                // Any other provider opens no selection UI and logs nothing further.
                default:
                    break;
            }

        } else {
            LogManager
                    .getInstance()
                    .afficherMessageInfo(
                            "Impossible de charger la partie graphique de sélection du Certificat car aucun provider n'a été défini",
                            getClass());
        }
    }


    // //////////////////////////////////////////////////////////////
    // ///// MAGASIN
    // //////////////////////////////////////////////////////////////

    /**
     * Récupère la paire de clés du certificat sélectionné dans le magasin et
     * la transmet à onSelection(KeyPair)
     *
     */
    @Override
    public void onSelection(final MagasinCertificateEvent event) throws ManipulationCertificatException {
        // This is taken outside the worker because getClass() inside the anonymous SwingWorker
        // would return the worker's class. Logs are filed under the concrete applet class instead.
        final Class clazz = this.getClass();

        // Key retrieval and onSelection(KeyPair) run on a background thread, not the event
        // dispatch thread. Error dialogs are therefore opened from that thread.
        final SwingWorker<String, Object> sw = new SwingWorker<String, Object>() {

            @Override
            public String doInBackground() {
                // executer la méthode js
                appellerMethodeJavascript(methodeJavascriptDebutAttente);

                LogManager.getInstance().afficherMessageInfo(
                        "onSelect => Provider d'accès au  Magasin : " + event.getCertificateItem().getTypeProvider(),
                        clazz);
                final String alias = event.getCertificateItem().getId();
                LogManager.getInstance().afficherMessageInfo("L'alias selectionné est : " + alias, clazz);
                final boolean smartCard = event.getCertificateItem().isSmartCard();
                LogManager.getInstance().afficherMessageInfo("SmartCard : " + smartCard, clazz);
                KeyPair keyPair = null;
                try {
                    // Outside Windows, smart-card entries are read through the PKCS#11 handler by
                    // alias. Every other case, including all Windows entries, goes through the
                    // store handler with the current provider.
                    if (os != TypeOs.Windows && smartCard) {
                        keyPair = Pkcs11Handler.getInstance().getKeyPair(alias);
                    } else {
                        keyPair = MagasinHandler.getInstance().getKeyPair(provider, alias);
                    }
                } catch (RecuperationCertificatException e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                            .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }

                // The key pair is null both when the handler finds nothing and after a retrieval
                // exception. In the exception case the user sees the error dialog followed by this
                // warning.
                if (keyPair == null) {
                    JOptionPane.showMessageDialog(null, "Aucun certificat avec comme alias " + alias
                            + " n'a été retrouvé dans le magasin", I18nUtil.get("INFORMATION_MESSAGE_ALERTE"),
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    LogManager.getInstance().afficherMessageInfo(
                            "Certificat sélectionné depuis le magasin : "
                                    + keyPair.getCertificate().getSubjectX500Principal().toString(), clazz);
                    // Exceptions from the subclass callback are caught here. The worker then
                    // completes normally, and done() does not report them again.
                    try {
                        // Exécuter la méthode
                        onSelection(keyPair);
                    } catch (Exception e) {
                        LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                        lireLogs(clazz);
                        JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                                .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows anything that escaped doInBackground, wrapped by the concurrency
                // library, and it also throws on cancellation or interruption. Catching Throwable
                // covers all of these. The message shown is the wrapper's.
                try {
                    get();
                } catch (final Throwable e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                            .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        sw.execute();

    }

    /**
     * Récupère la paire de clés correspondant à l'alias dans le magasin et la
     * transmet à onSelection(KeyPair)
     *
     */
    public void onSelection(final String alias) throws ManipulationCertificatException {
        // Like the event variant, this returns immediately. The key pair is fetched and handed to
        // onSelection(KeyPair) on the worker thread.
        final Class clazz = this.getClass();

        final SwingWorker<String, Object> sw = new SwingWorker<String, Object>() {

            @Override
            public String doInBackground() {
                // executer la méthode js
                appellerMethodeJavascript(methodeJavascriptDebutAttente);
                LogManager.getInstance().afficherMessageInfo("L'alias selectionné est : " + alias, clazz);
                KeyPair keyPair = null;
                try {
                    // Unlike the event variant, this always uses the store handler with the
                    // current provider, whatever the OS or smart-card status.
                    keyPair = MagasinHandler.getInstance().getKeyPair(provider, alias);
                } catch (RecuperationCertificatException e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                            .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }

                if (keyPair == null) {
                    JOptionPane.showMessageDialog(null, "Aucun certificat avec comme alias " + alias
                            + " n'a été retrouvé dans le magasin", I18nUtil.get("INFORMATION_MESSAGE_ALERTE"),
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    LogManager.getInstance().afficherMessageInfo(
                            "Certificat sélectionné depuis le magasin : "
                                    + keyPair.getCertificate().getSubjectX500Principal().toString(), clazz);
                    try {
                        // Exécuter la méthode
                        onSelection(keyPair);
                    } catch (Exception e) {
                        LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                        lireLogs(clazz);
                        JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                                .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (final Throwable e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                            .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        sw.execute();

    }

    // //////////////////////////////////////////////////////////////
    // ///// PKCS12
    // //////////////////////////////////////////////////////////////

    @Override
    public void onSelection(final Pkcs12CertificateEvent event) throws ManipulationCertificatException {
        // The worker, logging and error handling follow the same pattern as the store selection.
        final Class clazz = this.getClass();
        final SwingWorker<String, Object> sw = new SwingWorker<String, Object>() {

            @Override
            public String doInBackground() {

                // executer la méthode js
                appellerMethodeJavascript(methodeJavascriptDebutAttente);

                LogManager.getInstance().afficherMessageInfo("onSelect => Provider : " + provider, clazz);
                // récupérer le certificat et la clé
                final String cheminFichierP12 = event.getCheminFichierP12();
                final String motDePasseFichierP12 = event.getMotDePasseFichierP12();
                LogManager.getInstance().afficherMessageInfo("Le fichier p12 selectionné est : " + cheminFichierP12,
                        clazz);

                KeyPair keyPair = null;

                try {
                    // The path and password come straight from the PKCS12 selection event.
                    keyPair = Pkcs12Handler.getKeyPair(cheminFichierP12, motDePasseFichierP12);
                } catch (RecuperationCertificatException e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                            .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }

                // When no key pair is obtained from the p12 file, there is no "not found" warning
                // here. Only a retrieval exception produces a dialog.
                if (keyPair != null) {
                    LogManager.getInstance().afficherMessageInfo(
                            "Certificat sélectionné : " + keyPair.getCertificate().getSubjectX500Principal().toString(),
                            clazz);
                    try {
                        //Exécutée la méthode
                        onSelection(keyPair);
                    } catch (Exception e) {
                        LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                        lireLogs(clazz);
                        JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                                .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (final Throwable e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil
                            .get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        sw.execute();
    }

    // //////////////////////////////////////////////////////////////
    // ///// Partie Abstract
    // //////////////////////////////////////////////////////////////

    /**
     * Appeler au moment de la sélection du certificat dans la liste
     *
     * @param keyPair paire de clé contenant la clé privée et le certificat.
     */
    protected abstract void onSelection(KeyPair keyPair) throws ExecutionException;

    // //////////////////////////////////////////////////
    // ///// GETTERS / SETTERS //////////////////////////////////
    // //////////////////////////////////////////////////

    private void setProvider(final TypeProvider typeProvider) {
        // This is private, so the provider can only be set from init's automatic detection.
        this.provider = typeProvider;
    }

    public void setUrlPkcs11LibRefXml(final String urlPkcs11LibRefXml) throws MalformedURLException {
        // Null clears the URL. Any other value is parsed, and a parse failure throws before the
        // field is assigned, leaving it unchanged.
        if (urlPkcs11LibRefXml != null) {
            this.urlPkcs11LibRefXml = new URL(urlPkcs11LibRefXml);
        } else {
            this.urlPkcs11LibRefXml = null;
        }
    }

    public void setModeRestrictionRGS(final boolean modeRestrictionRGS) {
        this.modeRestrictionRGS = modeRestrictionRGS;
    }

    public void setVerificationCertificatPerime(final boolean verificationCertificatPerime) {
        this.verificationCertificatPerime = verificationCertificatPerime;
    }

    // //////////////////////////////////////////////////
    // ///// RESTRICITON SUR LE TYPE DE CERTIFICAT //////////////////////////////////
    // //////////////////////////////////////////////////

    /**
     * Permet de restreindre la sélection avec des certificats de signature
     * electronique
     */
    public void ajouterRestrictionTypeCertificatSignatureElectronique() {
        // The restrictions are kept in a set, so adding the same type twice has no effect.
        this.typeCertificats.add(TypeCertificat.SignatureElectronique);
    }

    /**
     * Permet de restreindre la sélection avec des certificats d'authentification
     */
    public void ajouterRestrictionTypeCertificatAuthentification() {
        this.typeCertificats.add(TypeCertificat.Authentification);
    }

    /**
     * Permet de restreindre la sélection avec des certificats de chiffrement
     */
    public void ajouterRestrictionTypeCertificatChiffrement() {
        this.typeCertificats.add(TypeCertificat.Chiffrement);
    }

    /**
     * Supprime la restriction sur les types de certificats
     */
    public void viderRestrictionTypeCertificat() {
        // After clearing, the store UI receives an empty type array.
        this.typeCertificats.clear();
    }

    /**
     * Array order follows HashSet iteration, not the order restrictions were added. An empty set
     * gives an empty array.
     */
    protected TypeCertificat[] getTypeCertificats() {
        final TypeCertificat[] types = this.typeCertificats.toArray(new TypeCertificat[this.typeCertificats.size()]);
        return types;
    }
}
