/*
 * Creates an RSA key pair and a certificate for it, installs them in the current user's Windows
 * certificate store, and reports each outcome to a Node.js server over Socket.IO. The constructor
 * reads the JSON parameters. createCertificate must run before saveCertificate and
 * sendCertificate, since both read the keyPair and certificate fields it sets. Each failure path
 * in these three methods shows an HTML dialog, builds an error payload and passes it to
 * appelerServeurNodeJs. That method connects, emits a "refresh_nav" event and then ends the JVM
 * with System.exit(0), so code after it runs only if the send raised an exception and returned.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.client.commun.util.FichiersTemporaires;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;
import io.socket.engineio.client.transports.Polling;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONException;
import org.json.JSONObject;

public class MpeX509CertificateGenerator {

    private String subjectCN;
    private String issuerCN;
    private String password;
    private String alias;
    private int validityDays;
    /**
     * The whole object is kept because sendCertificate reads identifiantCertificateField and
     * identifiantSaveCertificateBtn later, and getParameterAvecMessage reads its "initialisation"
     * sub-object.
     */
    private JSONObject params;

    /**
     * Null until createCertificate succeeds; saveCertificate and sendCertificate dereference them
     * without a check, so calling them first throws NullPointerException.
     */
    private X509Certificate certificate;
    private KeyPair keyPair;

    private static final String CERTIFICATE_ALGORITHM = "RSA";
    /**
     * Modulus size in bits handed to KeyPairGenerator.initialize.
     */
    private static final int CERTIFICATE_BITS = 2048;

    protected static final String PARAM_URI_SIGNALISATION = "uriSignalisation";
    /**
     * Used both as the dialog text and as the message of the exception thrown after reporting.
     */
    protected static final String ERREUR_GENERATION_CERTIFICAT = "La génération de la bi-clé est echouée";
    protected static final String TYPE_ERREUR_GENERATION = "generation";

    protected static final String ERREUR_INSTALLATION_CERTIFICAT = "L'installation du bi-clé dans le magasin des certificats Windows est échouée";
    protected static final String TYPE_ERREUR_INSTALLATION = "installation";

    static {
        // Runs once when the class is loaded, registering BouncyCastle with the JCA so the
        // BouncyCastle certificate classes used below can find their algorithms.
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }

    /**
     * A missing or mistyped key is logged and raised again as JSONException, so no object is built
     * with null fields.
     */
    public MpeX509CertificateGenerator(JSONObject params) throws JSONException {
        try {
            this.params = params;
            this.subjectCN = params.getString("subjectCN");
            this.password = params.getString("password");
            this.alias = params.getString("alias");
            this.issuerCN = params.getString("issuerCN");
            // getInt also fails with JSONException when the key is missing, so every field is set
            // once the constructor returns.
            this.validityDays = params.getInt("validityDays");
        } catch (JSONException e) {
            // The stack trace and the logged message are both produced before the same exception
            // is rethrown to the caller.
            e.printStackTrace();
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), getClass());
            throw e;
        }
    }

    public void createCertificate() throws X509GeneratorException, JSONException, ParametrageException {
        //generate a key pair
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(CERTIFICATE_ALGORITHM);
            // A fresh SecureRandom seeds the generation, so each call yields a new key pair.
            keyPairGenerator.initialize(CERTIFICATE_BITS, new SecureRandom());
            keyPair = keyPairGenerator.generateKeyPair();

            // X509Principal parses these strings, so a comma or equals sign inside subjectCN or
            // issuerCN is read as DN syntax rather than as part of the name.
            String subjectDN = "CN=" + subjectCN + ", O=MPE, C= MA, OU= MARCHES PUBLICS ELETRONIQUES" ;
            String issuerDN = "CN=" + issuerCN + ", O=MPE, C= MA, OU= MARCHES PUBLICS ELETRONIQUES" ;

            //generate a certificate
            X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
            // The serial is the current time in milliseconds, so it grows from one run to the
            // next.
            v3CertGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            // Validity starts 24 hours before now and ends validityDays after now. With
            // validityDays 365 the code adds 1000L*60*60*24*365 = 31,536,000,000 ms. The long
            // literal 1000L keeps the product in long arithmetic, because int would overflow once
            // the span passed about 24.8 days.
            v3CertGen.setIssuerDN(new X509Principal(issuerDN));
            //yesterday
            v3CertGen.setNotBefore(new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24));
            // in validityDays days
            v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * validityDays));
            v3CertGen.setSubjectDN(new X509Principal(subjectDN));
            v3CertGen.setPublicKey(keyPair.getPublic());
            // Signing happens below with this pair's own private key, so no separate issuer key is
            // used even when issuerCN differs from subjectCN.
            v3CertGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

            // A Vector is used because it is handed to the ExtendedKeyUsage constructor that takes
            // one.
            Vector<KeyPurposeId> keyUsages = new Vector<>();
            keyUsages.add(KeyPurposeId.id_kp_clientAuth);
            keyUsages.add(KeyPurposeId.id_kp_emailProtection);

            // add in critical extension "id-ce-keyUsage"
            v3CertGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
            // Both extensions are marked critical. Key usage allows only keyEncipherment, and
            // extended key usage lists client authentication and e-mail protection.
            v3CertGen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(keyUsages));
            certificate = v3CertGen.generateX509Certificate(keyPair.getPrivate());

        } catch (Exception e) {

            // Any exception lands here, runtime ones included. The label is created only to read
            // the default font and background, so the HTML pane looks like a plain dialog.
            JLabel label = new JLabel();
            Font font = label.getFont();

            // create some css from the label's font
            StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
            style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
            style.append("font-size:" + font.getSize() + "pt;");

            // html content
            JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
                    + ERREUR_GENERATION_CERTIFICAT
                    + "</body></html>");
            ep.setEditable(false);
            ep.setBackground(label.getBackground());

            // show
            JOptionPane.showMessageDialog(FenetrePorteuse.parent(), ep);

            // methodeJavascriptRenvoiResultat names the page-side handler; "error" tells
            // generation apart from installation failures, which reuse the same handler name.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodeJavascriptRenvoiResultat", "erreurGenerationBiCle");
            jsonObject.put("error", TYPE_ERREUR_GENERATION);
            jsonObject.put("token", getParameterAvecMessage("token"));
            jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));

            // On success this call ends the JVM, so the throw below is reached only when the
            // report could not be sent.
            appelerServeurNodeJs(jsonObject);

            throw new X509GeneratorException(ERREUR_GENERATION_CERTIFICAT);
        }
    }

    public void saveCertificate() throws X509InstallationException, JSONException, ParametrageException {

        try {
            // "Windows-MY" is the per-user store from the SunMSCAPI provider. Where that provider
            // is absent, getInstance throws KeyStoreException, which the catch below reports as an
            // installation error.
            KeyStore keyStore = KeyStore.getInstance("Windows-MY");
            // Loading with null stream and password opens the current user's store rather than
            // reading a file.
            keyStore.load(null, null);
            // The private key goes in under the given alias with the certificate as its
            // one-element chain.
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), new Certificate[]{certificate});

            // Enregistrement du fichier sur disque
            new File(".", createCertificateFilename());
            // createTempFile needs a prefix of at least three characters. A shorter slug raises
            // IllegalArgumentException, reported below as an installation error.
            File fileTmp = File.createTempFile(createCertificateFilename(), ".tmp");
            try {
                // The store is also written, with the same password, to a temporary file whose
                // name starts with the subject slug.
                try (FileOutputStream fos = new FileOutputStream(fileTmp)) {
                    keyStore.store(fos, password.toCharArray());
                }

            } finally {
                // The finally block hands the temporary file to FichiersTemporaires.supprimer
                // whether or not store succeeded.
                FichiersTemporaires.supprimer(fileTmp);
            }

        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException | IllegalArgumentException e) {

            JLabel label = new JLabel();
            Font font = label.getFont();

            // create some css from the label's font
            StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
            style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
            style.append("font-size:" + font.getSize() + "pt;");

            // html content
            JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
                    + ERREUR_INSTALLATION_CERTIFICAT
                    + "</body></html>");
            ep.setEditable(false);
            ep.setBackground(label.getBackground());

            // show
            JOptionPane.showMessageDialog(FenetrePorteuse.parent(), ep);

            // The payload matches the one from createCertificate except for "error", which is set
            // to the installation type.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodeJavascriptRenvoiResultat", "erreurGenerationBiCle");
            jsonObject.put("error", TYPE_ERREUR_INSTALLATION);
            jsonObject.put("token", getParameterAvecMessage("token"));
            jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));

            appelerServeurNodeJs(jsonObject);

            throw new X509InstallationException(ERREUR_INSTALLATION_CERTIFICAT);
        }

    }

    public void sendCertificate() throws Exception {

        // getEncoded returns the DER bytes, which the next lines wrap as PEM text.
        byte[] contenuCertificat = certificate.getEncoded();

        // DO_BREAK_LINES splits the Base64 text into lines of 76 characters, as PEM layout
        // expects, before the header and footer are added.
        String chaineCertificatEnBase64 = Base64.encodeBytes(contenuCertificat, 0, contenuCertificat.length, Base64.DO_BREAK_LINES);

        chaineCertificatEnBase64 = "-----BEGIN CERTIFICATE-----\n" + chaineCertificatEnBase64;
        chaineCertificatEnBase64 = chaineCertificatEnBase64 + "\n-----END CERTIFICATE-----";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("methodeJavascriptRenvoiResultat", "generationBiCleEffectue");
        jsonObject.put("publicKey", chaineCertificatEnBase64);
        // Unlike the token values, these two keys are read with getString, so a missing one throws
        // JSONException out of this method before anything is sent.
        jsonObject.put("identifiantCertificateField", params.getString("identifiantCertificateField"));
        jsonObject.put("identifiantSaveCertificateBtn", params.getString("identifiantSaveCertificateBtn"));
        jsonObject.put("token", getParameterAvecMessage("token"));
        jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));

        // On success this call ends the JVM, so returning means the certificate was not sent.
        appelerServeurNodeJs(jsonObject);
        throw new ParametrageException("Le certificat n'a pas pu être envoyé au serveur");
    }

    /**
     * Builds a slug from subjectCN. For example, "Élise Roy" becomes "Élise-Roy". NFD then splits
     * É into E plus an accent mark, and [^\w-] (ASCII-only \w) removes the accent, giving
     * "elise-roy".
     */
    private String createCertificateFilename() {
        // Both patterns are compiled again on each call.
        final Pattern NONLATIN = Pattern.compile("[^\\w-]");
        final Pattern WHITESPACE = Pattern.compile("[\\s]");

        // Each whitespace character is replaced on its own, so "Anne  Roy" with two spaces gives
        // "Anne--Roy".
        String nowhitespace = WHITESPACE.matcher(subjectCN).replaceAll("-");
        String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
        // Anything that is not an ASCII letter, digit, underscore or hyphen is dropped,
        // punctuation included: "O'Neil" becomes "ONeil" and then "oneil".
        String slug = NONLATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns "" and logs a warning when "initialisation" or the key is missing, so callers test
     * for an empty string instead of null.
     */
    public String getParameterAvecMessage(String nom) {
        try {
            return params.getJSONObject("initialisation").getString(nom);
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageWarning("Paramètre non fourni : [" + nom + "] => " + e.getMessage(), getClass());
            return "";
        }
    }

    public void appelerServeurNodeJs(JSONObject jsonObject) throws ParametrageException {

        try {

            // SSL context relying on the default trust managers
            final SSLContext mySSLContext = SSLContext.getInstance("SSL");
            mySSLContext.init(null, null, new SecureRandom());

            // The context becomes the default for every Socket.IO client in the JVM, as well as
            // this socket's own options.
            IO.setDefaultSSLContext(mySSLContext);

            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;
            // Long polling only: the websocket transport refuses this SSL context on Java 9+, and a
            // message emitted while upgrading to it could be lost before the disconnection.
            opts.transports = new String[] {Polling.NAME};

            String uriSignalisation = getParameterAvecMessage(PARAM_URI_SIGNALISATION);
            String hostname = getParameterAvecMessage("hostname");

            // The path is given one leading and one trailing slash. For example, "sign" becomes
            // "/sign/" and the path "/sign/socket.io", while an empty value gives "/socket.io".
            if (!uriSignalisation.startsWith("/")) {
                uriSignalisation = "/" + uriSignalisation;
            }
            if (!uriSignalisation.endsWith("/")) {
                uriSignalisation = uriSignalisation + "/";
            }

            opts.path = uriSignalisation + "socket.io";
            final String stickyName = getParameterAvecMessage("stickyName");
            final String stickyVal = getParameterAvecMessage("stickyVal");

            Socket socket = IO.socket(hostname, opts);

            // The tracker is attached before connecting; its erreurOuDelai() feeds the error
            // dialog if the connection never comes up.
            final SuiviSignalisation suivi = SuiviSignalisation.suivre(socket, hostname, opts.path, getClass());

            // The caller's JSON gains token and hashToken.
            jsonObject.put("token", getParameterAvecMessage("token"));
            jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));

            // These listeners only log, and disconnect is ignored.
            socket.on("connect", args -> {
                try {
                    LogManager.getInstance().afficherMessageInfo("Connexion établie avec NodeJS.", getClass());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).on("disconnect", args -> {
            }).on("connect_timeout", args -> {
                LogManager.getInstance().afficherMessageInfo("La connexion avec le serveur NodeJs ne peut pas être établie (TIMEOUT)", getClass());
            }).on("connect_error", args -> {
                LogManager.getInstance().afficherMessageInfo("La connexion avec le serveur NodeJs ne peut pas être établie (ERROR)", getClass());
            });

            // For each transport the client opens, every request gets a Cookie header when
            // stickyName is non-empty. With stickyName "route" and stickyVal "a1" the header is
            // "route=a1;", and it replaces any Cookie list already present.
            socket.io().on("transport", args -> {
                Transport transport = (Transport) args[0];

                transport.on("requestHeaders", args2 -> {
                    @SuppressWarnings("unchecked")
                    Map<String, List<String>> headers = (Map<String, List<String>>) args2[0];
                    if (!stickyName.isEmpty()) {
                        headers.put("Cookie", Arrays.asList(stickyName + "=" + stickyVal + ";"));
                    }
                });
            });

            socket.connect();

            // The loop checks before each 3-second sleep and stops after 20 tries, so it waits at
            // most 60 seconds.
            int i = 0;
            while (!socket.connected() && i < 20) {
                Thread.sleep(3000);
                i++;
                LogManager.getInstance().afficherMessageInfo("Tentative de connexion : " + i, getClass());

            }
            // The dialog is modal, so execution continues only after the user closes it.
            if (!socket.connected()) {
                JOptionPane.showMessageDialog(FenetrePorteuse.parent(), MessageErreurEchange.pour(suivi.erreurOuDelai(), null),
                        I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
            }

            LogManager.getInstance().afficherMessageInfo("Connexion établie, envoi de l’événement...", getClass());

            // The payload is sent as its JSON text, not as a JSON object.
            socket.emit("refresh_nav", jsonObject.toString());

            LogManager.getInstance().afficherMessageInfo("---------------------  Fin Traitement  ---------------------", getClass());
            // The pause gives the polling transport time to deliver the event before
            // System.exit(0) ends the whole JVM.
            Thread.sleep(3000);
            System.exit(0);

        } catch (URISyntaxException e) {
            // Every handler only logs, so the method returns normally and the caller decides what
            // to do next.
            LogManager.getInstance().afficherMessageErreur("URISyntaxException : " + e.getMessage(), getClass());

        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageErreur("JSONException : " + e.getMessage(), getClass());

        } catch (KeyManagementException e) {
            LogManager.getInstance().afficherMessageErreur("KeyManagementException : " + e.getMessage(), getClass());

        } catch (NoSuchAlgorithmException e) {
            LogManager.getInstance().afficherMessageErreur("NoSuchAlgorithmException : " + e.getMessage(), getClass());

        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur("Exception : " + e.getMessage(), getClass());

        }
    }

}
