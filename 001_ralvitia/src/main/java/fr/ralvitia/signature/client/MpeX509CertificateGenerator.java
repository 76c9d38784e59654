package fr.ralvitia.signature.client;

import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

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

/**
 * Classe utilisée pour la génération d'un X509 Certificat
 *
 */
public class MpeX509CertificateGenerator {
    private String subjectDN;
    private String issuerDN;
    private String password;
    private String alias;
    private int validityDays;
    private JSONObject params;

    private X509Certificate certificate;
    private KeyPair keyPair;

    private final static String CERTIFICATE_ALGORITHM = "RSA";
    private final static int CERTIFICATE_BITS = 2048;

    protected final static String PARAM_URI_SIGNALISATION = "uriSignalisation";
    protected final static String ERREUR_GENERATION_CERTIFICAT = "La génération de la bi-clé est echouée";
    protected final static String TYPE_ERREUR_GENERATION = "generation";

    protected final static String ERREUR_INSTALLATION_CERTIFICAT = "L'installation du bi-clé dans le magasin des certificats Windows est échouée";
    protected final static String TYPE_ERREUR_INSTALLATION = "installation";

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Construit le generateur de certificat
     *
     * @param json Les parametres necessaires à la génération de la bi-clé
     */
    public MpeX509CertificateGenerator(JSONObject json) {
        try {
            this.params = json;
            this.subjectDN = json.getString("subjectCN");
            this.password = json.getString("password");
            this.alias = json.getString("alias");
            this.issuerDN = json.getString("issuerCN");
            this.validityDays = json.getInt("validityDays");
        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
        }
    }

    /**
     * Generation du certificat X509
     *
     * @throws X509GeneratorException
     */
    @SuppressWarnings("deprecation")
	public void createCertificate() throws X509GeneratorException, JSONException, ParametrageException {
        try {
            // Generer les clés
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(CERTIFICATE_ALGORITHM);
            keyPairGenerator.initialize(CERTIFICATE_BITS, new SecureRandom());
            keyPair = keyPairGenerator.generateKeyPair();

            // certificat subjectDN
            String subjectCN = "CN=" + subjectDN + ", O=MPE, C= MA, OU= MARCHES PUBLICS ELETRONIQUES";

            // certificat issuerDN
            String issuerCN = "CN=" + issuerDN + ", O=MPE, C= MA, OU= MARCHES PUBLICS ELETRONIQUES";

            // Creer le certificat
            X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
            v3CertGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            v3CertGen.setIssuerDN(new X509Principal(issuerCN));
            v3CertGen.setNotBefore(new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24));
            v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24) * this.validityDays));
            v3CertGen.setSubjectDN(new X509Principal(subjectCN));
            v3CertGen.setPublicKey(keyPair.getPublic());
            v3CertGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

            // Ajouter le champs KeyUsage
            Vector<KeyPurposeId> keyUsages = new Vector<KeyPurposeId>();
            keyUsages.add(KeyPurposeId.id_kp_clientAuth);
            keyUsages.add(KeyPurposeId.id_kp_emailProtection);
            v3CertGen.addExtension(X509Extensions.KeyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));

            // Ajouter le champs ExtendedKeyUsage
            v3CertGen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(keyUsages));

            // Generer le certificat
            certificate = v3CertGen.generateX509Certificate(keyPair.getPrivate());
        } catch (Exception e) {
            // Afficher le message d'erreur
            JLabel label = new JLabel();
            Font font = label.getFont();

            StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
            style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
            style.append("font-size:" + font.getSize() + "pt;");

            JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">" //
                    + ERREUR_GENERATION_CERTIFICAT //
                    + "</body></html>");
            ep.setEditable(false);
            ep.setBackground(label.getBackground());
            JOptionPane.showMessageDialog(null, ep);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodeJavascriptRenvoiResultat", "erreurGenerationBiCle");
            jsonObject.put("error", TYPE_ERREUR_GENERATION);
            jsonObject.put("token", this.getParameterAvecMessage("token"));
            jsonObject.put("hashToken", this.getParameterAvecMessage("hashToken"));
            this.appelerServeurNodeJs(jsonObject);
            throw new X509GeneratorException(ERREUR_GENERATION_CERTIFICAT);
        }
    }


    /**
     * Sauvegarde du certificat dans le magasin des certificats Windows
     *
     * @throws X509InstallationException
     */
    public void saveCertificate() throws X509InstallationException, JSONException, ParametrageException {
        try {
            // Creation et chargement du keyStore Windows
            KeyStore keyStore = KeyStore.getInstance("Windows-MY");
            keyStore.load(null, null);

            // Sauvegarde de la cle dans le magasin des certificats
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(),
                    new Certificate[]{certificate});

            // Sauvegarde du keyStore dans un fichier temporaire
            File certificateFile = new File(".", createCertificateFilename());
            File fileTmp = File.createTempFile(createCertificateFilename(), ".tmp");
            keyStore.store(new FileOutputStream(fileTmp), password.toCharArray());
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
            JLabel label = new JLabel();
            Font font = label.getFont();

            StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
            style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
            style.append("font-size:" + font.getSize() + "pt;");

            JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">" //
                    + ERREUR_INSTALLATION_CERTIFICAT //
                    + "</body></html>");
            ep.setEditable(false);
            ep.setBackground(label.getBackground());
            JOptionPane.showMessageDialog(null, ep);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodeJavascriptRenvoiResultat", "erreurGenerationBiCle");
            jsonObject.put("error", TYPE_ERREUR_INSTALLATION);
            jsonObject.put("token", this.getParameterAvecMessage("token"));
            jsonObject.put("hashToken", this.getParameterAvecMessage("hashToken"));
            this.appelerServeurNodeJs(jsonObject);
            throw new X509InstallationException(ERREUR_INSTALLATION_CERTIFICAT);
        }
    }

    /**
     * Envoi du certificat dans le serveur NodeJs
     *
     * @throws Exception
     */
    public void sendCertificate() throws Exception {
        byte[] contenuCertificat = certificate.getEncoded();
        String chaineCertificatEnBase64 = Base64.encodeBytes(contenuCertificat, 0, contenuCertificat.length, 8);
        //Ajout de l'entête et pied de page
        chaineCertificatEnBase64 = "-----BEGIN CERTIFICATE-----\n" + chaineCertificatEnBase64;
        chaineCertificatEnBase64 = chaineCertificatEnBase64 + "\n-----END CERTIFICATE-----";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("methodeJavascriptRenvoiResultat", "generationBiCleEffectue");
        jsonObject.put("publicKey", chaineCertificatEnBase64);
        jsonObject.put("identifiantCertificateField", this.params.getString("identifiantCertificateField"));
        jsonObject.put("identifiantSaveCertificateBtn", this.params.getString("identifiantSaveCertificateBtn"));
        jsonObject.put("token", this.getParameterAvecMessage("token"));
        jsonObject.put("hashToken", this.getParameterAvecMessage("hashToken"));
        this.appelerServeurNodeJs(jsonObject);
    }

    /**
     * Construit un nom de fichier a partir du subjectDN
     *
     * @return le nom de fichier en minuscules, sans espaces ni accents
     */
    private String createCertificateFilename() {
        Pattern NONLATIN = Pattern.compile("[^\\w-]");
        Pattern WHITESPACE = Pattern.compile("[\\s]");

        String nowhitespace = WHITESPACE.matcher(subjectDN).replaceAll("-");
        String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
        String slug = NONLATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Lit un parametre de l'objet "initialisation"
     *
     * @param name le nom du parametre
     * @return la valeur du parametre, ou une chaine vide en cas d'erreur
     */
    public String getParameterAvecMessage(String name) {
        String parameterValue = "";
        try {
            parameterValue = this.params.getJSONObject("initialisation").getString(name);
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo(" Erreur de recuperation du parametre : [" + name + "] => " + e.getMessage(), this.getClass());
        }
        return parameterValue;
    }

    /**
     * Appel du serveur NodeJs utilisée pour la communication entre le client et le serveur NodeJs
     *
     * @param jsonObject
     */
    public void appelerServeurNodeJs(JSONObject jsonObject) throws ParametrageException {
        try {
            // create a new context using the default trust managers of the platform
            SSLContext mySSLContext = SSLContext.getInstance("SSL");
            mySSLContext.init(null, null, new java.security.SecureRandom());

            IO.setDefaultSSLContext(mySSLContext);
            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;

            final String uriSignalisation = this.getParameterAvecMessage(PARAM_URI_SIGNALISATION);
            final String stickyName = this.getParameterAvecMessage("stickyName");
            final String stickyVal = this.getParameterAvecMessage("stickyVal");

            opts.path = "/" + uriSignalisation + "socket.io";

            // init j'utilise le https
            String hostname = this.getParameterAvecMessage("hostname");
            Socket socket = IO.socket(hostname, opts);

            // end init https ====================================================

            // appel de la methode "refresh_nav" du serveur node
            JSONObject jsonParameter = jsonObject;


            jsonParameter.put("token", this.getParameterAvecMessage("token"));
            jsonParameter.put("hashToken", this.getParameterAvecMessage("hashToken"));

            socket.on("connect", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                }

            }).on("disconnect", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                }

            }).on("connect_timeout", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    LogManager.getInstance().afficherMessageInfo(
                            "La connexion avec le serveur NodeJs ne peut pas être etablie (TIMEOUT) ", this.getClass());
                    JOptionPane
                            .showMessageDialog(
                                    null, // la fenetre parente centrer
                                    " La connexion avec le serveur ne peut pas être etablie (TIMEOUT) ", // message
                                    I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), // titre du
                                    // message
                                    JOptionPane.ERROR_MESSAGE); // icon du factory dialog

                }

            }).on("connect_error", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    args.toString();
                    LogManager.getInstance().afficherMessageInfo(
                            "La connexion avec le serveur NodeJs ne peut pas être etablie (ERROR) ", this.getClass());
                    JOptionPane
                            .showMessageDialog(
                                    null, // la fenetre parente centrer
                                    " La connexion avec le serveur ne peut pas être etablie (ERROR) " + args.toString(), // message
                                    I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), // titre du
                                    // message
                                    JOptionPane.ERROR_MESSAGE); // icon du factory dialog

                }

            });
            socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];

                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            if (!stickyName.isEmpty()) {
                                LogManager.getInstance().afficherMessageInfo(
                                        "transport stickyVal : " + stickyVal + "stickyName " + stickyName,
                                        this.getClass());
                                headers.put("Cookie", Arrays.asList(stickyName + "=" + stickyVal + ";"));
                            }
                        }
                    });
                }
            });
            socket.connect();
            Integer i = 0;
            while (!socket.connected() && (i < 20)) {
                Thread.sleep(3000);
                i++;
                LogManager.getInstance().afficherMessageInfo("Tentative de connexion : " + i, this.getClass());
            }
            LogManager.getInstance().afficherMessageInfo("appelerServeurNodeJs connexion etablie : ", this.getClass());
            socket.emit("refresh_nav", jsonParameter.toString());
            LogManager.getInstance().afficherMessageInfo(
                    "---------------------  Fin Traitement  ---------------------", this.getClass());

            Thread.sleep(3000);
            System.exit(0);
        } catch (URISyntaxException e) {
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (URISyntaxException) : " + e.getMessage(),
                    this.getClass());
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (JSONException) : " + e.getMessage(), this.getClass());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (KeyManagementException) : " + e.getMessage(),
                    this.getClass());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (NoSuchAlgorithmException) : " + e.getMessage(),
                    this.getClass());
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur("appelerServeurNodeJs (Exception) : " + e.getMessage(), this.getClass());
        }
    }
}
