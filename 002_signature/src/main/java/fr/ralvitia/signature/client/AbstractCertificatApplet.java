/*
 * Abstract base applet that works out a certificate provider, reads its configuration parameters,
 * opens a certificate-selection UI and turns the user's choice into a KeyPair for a subclass. init
 * stores the provider, the PKCS#11 reference XML URL, the RGS restriction mode and the
 * expired-certificate check flag in fields that selectionnerCertificat reads later.
 * selectionnerCertificat dispatches on the provider to the store UI or the PKCS#12 UI and passes
 * this object as the listener. The listener callbacks fetch the KeyPair on a SwingWorker
 * background thread, then hand it to the abstract onSelection(KeyPair). Errors are logged and
 * shown in dialogs. The certificate-type restriction set is filled by the ajouter methods and
 * copied into an array each time selection starts.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.KSP.MagasinHandlerKSP;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.client.commun.util.JaxbPkcs11Util;
import fr.ralvitia.signature.commun.exception.certificat.ManipulationCertificatException;
import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.provider.TypeOs;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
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
import fr.ralvitia.signature.http.ErreurEchange;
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
 * Implements both listener interfaces so that one instance can be passed as the callback target to
 * either UI service; subclasses only supply onSelection(KeyPair).
 */
public abstract class AbstractCertificatApplet extends AbstractClientApplet implements
        MagasinCertificateListener,
        Pkcs12CertificateListener {

    private static final long serialVersionUID = 1L;

    /**
     * Names of the applet parameters that init reads; each one feeds a field used when the
     * selection UI is opened.
     */
    protected static final String PARAM_URL_PKCS11_REF_XML = "urlPkcs11LibRefXml";
    protected static final String PARAM_MODE_RGS = "modeRestrictionRGS";
    protected static final String PARAM_VERIFICATION_CERTIFICAT_PERIME = "verificationCertificatPerime";

    public AbstractCertificatApplet(final JSONObject json) {
        super(json);
    }

    /**
     * A HashSet, so adding the same restriction twice keeps one entry; when nothing was added, an
     * empty array reaches the store UI.
     */
    protected Set<TypeCertificat> typeCertificats = new HashSet<TypeCertificat>();

    /**
     * Filled in init from Util.determinerProvider and read by the no-argument
     * selectionnerCertificat and by the store and alias workers when they query MagasinHandlerKSP.
     */
    protected TypeProvider provider;

    /**
     * Stays null when the parameter is absent; a malformed value leaves whatever value was already
     * there.
     */
    protected URL urlPkcs11LibRefXml;

    /**
     * Defaults: no RGS restriction, expiry check on; init only overwrites them when the matching
     * parameter is present.
     */
    private boolean modeRestrictionRGS;
    private boolean verificationCertificatPerime = true;
    /**
     * Set by the onSelection handlers of the store and PKCS#12 choices.
     */
    private volatile boolean certificatChoisi;

    /**
     * The provider is set before any parameter is parsed, and a bad URL is only logged, so init
     * never fails on configuration text.
     */
    public void init() {

        super.init();

        // Déterminer automatiquement le provider
        TypeProvider typeProvider = Util.determinerProvider();
        LogManager.getInstance().afficherMessageInfo("Provider déterminé automatiquement : " + typeProvider, getClass());

        // Définir le provider
        setProvider(typeProvider);

        // A null parameter goes through setUrlPkcs11LibRefXml and sets the field to null; text
        // that is not a valid URL is caught below instead.
        String url = getParameterAvecMessage(PARAM_URL_PKCS11_REF_XML);
        LogManager.getInstance().afficherMessageInfo("[DEBUG] PARAM_URL_PKCS11_REF_XML = " + url, getClass());

        try {
            LogManager.getInstance().afficherMessageInfo("[DEBUG] About to call setUrlPkcs11LibRefXml() with: " + url, getClass());
            setUrlPkcs11LibRefXml(url);
            LogManager.getInstance().afficherMessageInfo("[DEBUG] Constructed URL object: " + urlPkcs11LibRefXml, getClass());
            LogManager.getInstance().afficherMessageInfo("L'url du fichier xml contenant les lib des fabriquants implémentant le format pkcs11 : " + urlPkcs11LibRefXml, getClass());
        } catch (MalformedURLException e) {
            LogManager.getInstance().afficherMessageWarning("[ERROR] URL invalide pour le fichier pkcs11 : " + url, getClass());
        }

        // Boolean.valueOf gives true only for "true" in any letter case, so "TRUE" enables the RGS
        // mode and "yes" or "1" disable it.
        String modeRGS = getParameterAvecMessage(PARAM_MODE_RGS);
        if (modeRGS != null) {
            setModeRestrictionRGS(Boolean.valueOf(modeRGS));
        }
        
        // Unlike the RGS value, a blank value is skipped here, so the expiry check stays on unless
        // an explicit non-true value is given.
        String verificationCertificatPerimeAsStr = getParameterAvecMessage(PARAM_VERIFICATION_CERTIFICAT_PERIME);
        if (!Util.estVide(verificationCertificatPerimeAsStr)) {
            setVerificationCertificatPerime(Boolean.valueOf(verificationCertificatPerimeAsStr));
        }
    }

    /**
     * Uses the provider chosen in init and a fresh array snapshot of the current restrictions.
     */
    protected void selectionnerCertificat() {
        selectionnerCertificat(provider, getTypeCertificats());
    }

    /**
     * Lets a caller override the provider while keeping the current restriction set.
     */
    protected void selectionnerCertificat(TypeProvider provider) {
        selectionnerCertificat(provider, getTypeCertificats());
    }

    /**
     * Blocks until the chosen UI closes; a selection made there flips certificatChoisi before
     * control returns here, which decides whether the end-of-treatment signal is sent at the
     * bottom.
     */
    protected void selectionnerCertificat(final TypeProvider provider, final TypeCertificat... typeCertificats) {
        LogManager.getInstance().afficherMessageInfo("Début de la sélection du certificat en fonction du provider", getClass());
        LogManager.getInstance().afficherMessageInfo("Système d'exploitation détecté : " + os, getClass());
        if (provider != null) {
            LogManager.getInstance().afficherMessageInfo("Provider sélectionné : " + provider.name(), getClass());
            Pkcs11LibsType pkcs11LibsType = null;
            switch (provider) {
                case APPLE:
                case PKCS11:
                case MSCAPI:
                    try {
                        // Only protocols starting with "http" trigger the download, so a file: URL
                        // is ignored and pkcs11LibsType stays null, as it also does when the load
                        // throws.
                        if (urlPkcs11LibRefXml != null && !Util.estVide(urlPkcs11LibRefXml.getProtocol()) && urlPkcs11LibRefXml.getProtocol().startsWith("http")) {
                            LogManager.getInstance().afficherMessageInfo("URL du fichier XML de configuration PKCS11 détectée : " + urlPkcs11LibRefXml, getClass());
                            pkcs11LibsType = JaxbPkcs11Util.getPkcs11LibsType(urlPkcs11LibRefXml);
                            LogManager.getInstance().afficherMessageInfo("Fichier XML PKCS11 chargé avec succès", getClass());
                        }
                    } catch (TransfertExecutionException e) {
                        LogManager.getInstance().afficherMessageWarning("Aucune librairie PKCS11 trouvée dans le fichier XML situé à : " + urlPkcs11LibRefXml, e, getClass());
                    }
                    LogManager.getInstance().afficherMessageInfo("Initialisation de l'UI de sélection pour le provider " + provider.name(), getClass());
                    // The three providers share one store UI, and only this UI receives the
                    // certificate-type restrictions; the PKCS#12 UI below does not.
                    MagasinCertificateUiService.getInstance(pkcs11LibsType).initUi(this, os, provider, modeRestrictionRGS, verificationCertificatPerime, typeCertificats);
                    break;
                case PKCS12:
                    LogManager.getInstance().afficherMessageInfo("Initialisation de l'UI pour le provider PKCS12", getClass());
                    Pkcs12CertificateUiService.getInstance().initUi(this, os, provider, modeRestrictionRGS, verificationCertificatPerime);
                    break;
                // Any other provider opens no UI and falls through to the certificatChoisi check.
                default:
                    break;
            }
        } else {
            LogManager.getInstance().afficherMessageInfo("Aucun provider spécifié — l'initialisation de l'interface de sélection du certificat est annulée", getClass());
        }
        // The UIs return once their dialog is closed. Without a choice nothing will be sent, so the
        // treatment ends here and the process does not wait for it.
        if (!certificatChoisi) {
            signalerFinTraitement();
        }
    }

    /**
     * For errors in which ErreurEchange.trouver finds something, the dialog text comes from
     * MessageErreurEchange.pour and is shown before lireLogs runs; other errors run lireLogs first
     * and show the raw exception message.
     */
    private void terminerSurErreur(Throwable e, final Class clazz) {
        if (ErreurEchange.trouver(e) != null) {
            JOptionPane.showMessageDialog(FenetrePorteuse.parent(), MessageErreurEchange.pour(e, e.getMessage()), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
            lireLogs(clazz);
        } else {
            lireLogs(clazz);
            JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The flag is set on the caller's thread before the worker starts, so selectionnerCertificat
     * sees it as soon as the UI returns, even if the background lookup has not begun.
     */
    @Override
    public void onSelection(final MagasinCertificateEvent event) throws ManipulationCertificatException {
        certificatChoisi = true;
        // Captured here because getClass() inside the anonymous worker would return the worker's
        // own class and not the applet subclass used for logging.
        final Class clazz = this.getClass();
        SwingWorker<String, Object> sw = new SwingWorker<String, Object>() {
            public String doInBackground() {
                appellerMethodeJavascript(methodeJavascriptDebutAttente);
                LogManager.getInstance().afficherMessageInfo("onSelect => Provider d'accès au  Magasin : " + event.getCertificateItem().getTypeProvider(), clazz);
                String alias = event.getCertificateItem().getId();
                LogManager.getInstance().afficherMessageInfo("L'alias selectionné est : " + alias, clazz);
                boolean smartCard = event.getCertificateItem().isSmartCard();
                LogManager.getInstance().afficherMessageInfo("SmartCard : " + smartCard, clazz);
                KeyPair keyPair = null;
                try {
                    // Smart cards go through Pkcs11Handler only off Windows; Windows smart cards
                    // and every non-smart-card entry use MagasinHandlerKSP with the applet's
                    // provider.
                    if (os != TypeOs.Windows && smartCard) {
                        keyPair = Pkcs11Handler.getInstance().getKeyPair(alias);
                    } else {
                        keyPair = MagasinHandlerKSP.getInstance().getKeyPair(provider, alias);
                    }
                } catch (RecuperationCertificatException e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }
                if (keyPair == null) {
                    JOptionPane.showMessageDialog(FenetrePorteuse.parent(), "Aucun certificat avec comme alias " + alias + " n'a été retrouvé dans le magasin", I18nUtil.get("INFORMATION_MESSAGE_ALERTE"), JOptionPane.WARNING_MESSAGE);
                } else {
                    LogManager.getInstance().afficherMessageInfo("Certificat sélectionné depuis le magasin : " + keyPair.getCertificate().getSubjectX500Principal().toString(), clazz);
                    try {
                        // The KeyPair argument selects the abstract outer method. Its exceptions
                        // are caught here, so they never reach done().
                        onSelection(keyPair);
                    } catch (Exception e) {
                        LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                        terminerSurErreur(e, clazz);
                    }
                }

                return null;
            }

            // get() rethrows anything that escaped doInBackground wrapped in
            // java.util.concurrent.ExecutionException, so terminerSurErreur receives the wrapper
            // and not the original exception.
            @Override
            protected void done() {
                try {
                    get();
                } catch (Throwable e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    terminerSurErreur(e, clazz);
                }
            }
        };
        sw.execute();
    }

    /**
     * Variant driven by a bare alias: it always uses MagasinHandlerKSP with the current provider
     * and has no smart-card branch.
     */
    public void onSelection(final String alias) throws ManipulationCertificatException {
        final Class clazz = this.getClass();
        SwingWorker<String, Object> sw = new SwingWorker<String, Object>() {
            public String doInBackground() {
                appellerMethodeJavascript(methodeJavascriptDebutAttente);
                LogManager.getInstance().afficherMessageInfo("L'alias selectionné est : " + alias, clazz);

                KeyPair keyPair = null;
                try {
                    // An alias unknown to the store gives a null KeyPair, which leads to the
                    // warning dialog and not to onSelection.
                    keyPair = MagasinHandlerKSP.getInstance().getKeyPair(provider, alias);
                } catch (RecuperationCertificatException e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }

                if (keyPair == null) {
                    JOptionPane.showMessageDialog(FenetrePorteuse.parent(), "Aucun certificat avec comme alias " + alias + " n'a été retrouvé dans le magasin", I18nUtil.get("INFORMATION_MESSAGE_ALERTE"), JOptionPane.WARNING_MESSAGE);
                } else {
                    LogManager.getInstance().afficherMessageInfo("Certificat sélectionné depuis le magasin : " + keyPair.getCertificate().getSubjectX500Principal().toString(), clazz);
                    try {
                        onSelection(keyPair);
                    } catch (Exception e) {
                        LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                        terminerSurErreur(e, clazz);
                    }
                }

                return null;
            }

            // Same handling as the store worker: anything that escaped doInBackground is logged
            // and shown through terminerSurErreur.
            @Override
            protected void done() {
                try {
                    get();
                } catch (Throwable e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    terminerSurErreur(e, clazz);
                }
            }
        };
        sw.execute();
    }

    /**
     * Sets certificatChoisi for the same reason as the store callback, before any file is read.
     */
    @Override
    public void onSelection(final Pkcs12CertificateEvent event) throws ManipulationCertificatException {
        certificatChoisi = true;
        final Class clazz = this.getClass();
        SwingWorker<String, Object> sw = new SwingWorker<String, Object>() {
            public String doInBackground() {
                appellerMethodeJavascript(methodeJavascriptDebutAttente);
                LogManager.getInstance().afficherMessageInfo("onSelect => Provider : " + provider, clazz);
                String cheminFichierP12 = event.getCheminFichierP12();
                String motDePasseFichierP12 = event.getMotDePasseFichierP12();
                LogManager.getInstance().afficherMessageInfo("Le fichier p12 selectionné est : " + cheminFichierP12, clazz);

                KeyPair keyPair = null;
                try {
                    // Uses the expiry-check flag carried by the event rather than this object's
                    // field; the UI received that field when it was opened.
                    keyPair = Pkcs12Handler.getKeyPair(cheminFichierP12, motDePasseFichierP12, event.isVerificationCertificatPerime());
                } catch (RecuperationCertificatException e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    lireLogs(clazz);
                    JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                }
                // Unlike the store paths, a null KeyPair here shows no warning, so after a failed
                // load the user sees only the error dialog above.
                if (keyPair != null) {
                    LogManager.getInstance().afficherMessageInfo("Certificat sélectionné : " + keyPair.getCertificate().getSubjectX500Principal().toString(), clazz);
                    try {
                        onSelection(keyPair);
                    } catch (Exception e) {
                        LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                        terminerSurErreur(e, clazz);
                    }
                }

                return null;
            }

            // Reports anything that escaped the background PKCS#12 load the same way as the store
            // workers.
            @Override
            protected void done() {
                try {
                    get();
                } catch (Throwable e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                    terminerSurErreur(e, clazz);
                }
            }
        };
        sw.execute();
    }

    /**
     * Called on the SwingWorker thread; any exception it throws is logged by the caller and
     * reported through terminerSurErreur.
     */
    protected abstract void onSelection(final KeyPair keyPair) throws ExecutionException;

    private void setProvider(TypeProvider provider) {
        this.provider = provider;
    }

    /**
     * The URL constructor throws before the assignment, so malformed text leaves the previous
     * value in place; null clears the field.
     */
    public void setUrlPkcs11LibRefXml(String urlPkcs11LibRefXml) throws MalformedURLException {
        LogManager.getInstance().afficherMessageInfo("Entrée dans setUrlPkcs11LibRefXml avec l'URL : " + urlPkcs11LibRefXml, getClass());
        if (urlPkcs11LibRefXml != null) {
            this.urlPkcs11LibRefXml = new URL(urlPkcs11LibRefXml);
            LogManager.getInstance().afficherMessageInfo("URL parsée et assignée avec succès à urlPkcs11LibRefXml", getClass());
        } else {
            this.urlPkcs11LibRefXml = null;
            LogManager.getInstance().afficherMessageWarning("urlPkcs11LibRefXml est null, valeur mise à null", getClass());
        }
    }

    /**
     * Read only when a selection UI is opened, so changes after that apply to the next
     * selectionnerCertificat call.
     */
    public void setModeRestrictionRGS(boolean modeRestrictionRGS) {
        this.modeRestrictionRGS = modeRestrictionRGS;
    }

    public void setVerificationCertificatPerime(boolean verificationCertificatPerime) {
        this.verificationCertificatPerime = verificationCertificatPerime;
    }

    /**
     * Restrictions accumulate until viderRestrictionTypeCertificat is called; each one is read
     * when the next store UI is opened.
     */
    public void ajouterRestrictionTypeCertificatSignatureElectronique() {
        typeCertificats.add(TypeCertificat.SignatureElectronique);
    }

    public void ajouterRestrictionTypeCertificatAuthentification() {
        typeCertificats.add(TypeCertificat.Authentification);
    }

    public void ajouterRestrictionTypeCertificatChiffrement() {
        typeCertificats.add(TypeCertificat.Chiffrement);
    }

    /**
     * With the set empty, the store UI receives an empty type array.
     */
    public void viderRestrictionTypeCertificat() {
        typeCertificats.clear();
    }

    /**
     * Returns a new array each time, so later changes to the set do not affect a UI already
     * opened; the element order follows HashSet iteration and is not fixed.
     */
    protected TypeCertificat[] getTypeCertificats() {
        return typeCertificats.toArray(new TypeCertificat[typeCertificats.size()]);
    }
}
