/*
 * Lets the user pick a certificate and checks that its key pair works by encrypting a fixed sample
 * text with the certificate and decrypting it with the matching private key. When the decrypted
 * text equals the sample, the Base64-encoded certificate followed by a newline is sent to the
 * server together with the result JavaScript method name. The end-of-wait JavaScript method is
 * called after init and again after every selection, whatever its outcome.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.chiffrement.ChiffrementProcessor;
import fr.ralvitia.signature.commun.securite.processor.chiffrement.DechiffrementProcessor;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.processor.StandardChiffrementProcessor;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractionBitCleApplet extends AbstractCertificatApplet {

    private static final long serialVersionUID = 1L;
    /**
     * Registered with LoggerFactory in the static block below, so the name is set when the class
     * loads, before any instance logs.
     */
    private static final String NOM_LOGGER = "ExtractionBitCleApplet";
    /**
     * Known plaintext for the round trip; success means decryption gives back exactly this string.
     */
    private static final String EXEMPLE_DONNEES_CHIFFRER_DECHIFFRER = "ralvitia";

    static {
        LoggerFactory.setNomLogger(NOM_LOGGER);
    }

    public ExtractionBitCleApplet(final JSONObject json) {
        super(json);
    }

    @Override
    public void init() {
        super.init();
        // Tells the page to stop waiting once initialisation is done, before any certificate is
        // chosen.
        appellerMethodeJavascript(methodeJavascriptFinAttente);
        LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());
    }




    @Override
    protected void initialiserGui() throws Throwable {
        selectionnerCertificat();
    }

    @Override
    protected void onSelection(final KeyPair keyPair) throws ExecutionException {
        try {
            // The encryption processor takes a list of certificates; here it holds only the
            // selected one.
            final List<X509Certificate> certificats = new ArrayList<X509Certificate>();
            certificats.add(keyPair.getCertificate());
            String chaineCertificatEnBase64 = null;

            // encodage en base 64 du certificat ; en cas d'échec, le test de chiffrement continue
            try {
                final byte[] contenuCertificat = keyPair.getCertificate().getEncoded();
                // DO_BREAK_LINES makes the Base64 output wrap at 76 characters per line.
                chaineCertificatEnBase64 = Base64.encodeBytes(contenuCertificat,
                        0, contenuCertificat.length, Base64.DO_BREAK_LINES);
                LogManager.getInstance().afficherMessageInfo(new StringBuilder("Base 64 du certificat : ").append(chaineCertificatEnBase64).toString(), getClass());
            } catch (final CertificateEncodingException e) {
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
                // After either failure the Base64 string stays null and the encryption test still
                // runs.
                JOptionPane.showMessageDialog(null, I18nUtil.get("INFORMATION_MESSAGE_ERREUR_SOUCI_EXTRACTION_CERTIFICAT"), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
            } catch (final IOException e) {
                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
                JOptionPane.showMessageDialog(null, I18nUtil.get("INFORMATION_MESSAGE_ERREUR_SOUCI_ENCODAGE_BASE64"), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
            }

            LogManager.getInstance().afficherMessageInfo("Test de chiffrement", getClass());

            final ChiffrementProcessor chiffrementProcessor = new StandardChiffrementProcessor(certificats);
            // getBytes and new String below both use the platform default charset; the sample is
            // ASCII, so the round trip compares like with like.
            final byte[] resultatChiffrement = chiffrementProcessor.chiffrer(EXEMPLE_DONNEES_CHIFFRER_DECHIFFRER.getBytes());

            LogManager.getInstance().afficherMessageInfo("Test de déchiffrement", getClass());

            // Decryption needs the private key, so it uses the inherited provider and the full key
            // pair rather than the certificate list.
            final DechiffrementProcessor dechiffrementProcessor = new StandardChiffrementProcessor(provider, keyPair);
            final byte[] resultatDechiffrement = dechiffrementProcessor.dechiffrer(resultatChiffrement);

            final String contenuDechiffrement = new String(resultatDechiffrement);

            final boolean resultatChiffrementDechiffrement = EXEMPLE_DONNEES_CHIFFRER_DECHIFFRER.equals(contenuDechiffrement);

            if (resultatChiffrementDechiffrement) {
                LogManager.getInstance().afficherMessageInfo("Le test de chiffrement / déchiffrement s'est déroulé comme il le devait, la chaine de certification va être générée", getClass());
                // String.valueOf keeps a null Base64 string from throwing; the text sent is then
                // "null" followed by a newline.
                appellerMethodeJavascript(methodeJavascriptRenvoiResultat, new StringBuilder(String.valueOf(chaineCertificatEnBase64)).append("\n").toString());
            } else {
                // On a failed round trip nothing is returned to the page; only the end-of-wait
                // call in the finally block follows.
                LogManager.getInstance().afficherMessageWarning("Le test de chiffrement / déchiffrement ne s'est pas déroulé comme il le devait", getClass());
            }
        } finally {
            // Runs on success, failure and exceptions alike, so the page never stays in its
            // waiting state after a selection.
            appellerMethodeJavascript(methodeJavascriptFinAttente);
        }
    }

    /**
     * A null method name means the page asked for no callback, so no server call is made.
     */
    protected void appellerMethodeJavascript(final String methodeJavascript, final String chaineCertificatEnBase64) {
        if (methodeJavascript != null) {
            appellerServeur(methodeJavascript, chaineCertificatEnBase64);
        }
    }


    protected void appellerServeur(final String methodeJavascript, final String chaineCertificatEnBase64) {
        LogManager.getInstance().afficherMessageInfo(" ------------  Debut appellerServeur ---------------", getClass());
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascript);
            // The key is named encodedCertificat, the name under which the server receives the
            // certificate text.
            jsonObject.put("encodedCertificat", chaineCertificatEnBase64);
            appellerSrv(true, jsonObject);
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo("Une Erreur est survenue lors de la creation du jsonObject", getClass());
            e.printStackTrace();
        }
        LogManager.getInstance().afficherMessageInfo(" ------------  Fin appellerServeur ---------------", getClass());
    }

}
