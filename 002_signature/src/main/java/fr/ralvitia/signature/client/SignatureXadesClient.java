package fr.ralvitia.signature.client;

import fr.ralvitia.signature.applet.bean.SignatureFichier;
import fr.ralvitia.signature.applet.bean.SignatureHashFichier;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SignatureXadesClient extends AbstractInfosModuleValidationApplet {

    public SignatureXadesClient(JSONObject jsonObject) {
        super(jsonObject);
    }

    private static final Map<String, byte[]> xadesSignatures = new HashMap<>();
    private final Map<String, File> fichiersSignatures = new HashMap<>();
    /**
     * Identifiant de l'applet
     */
    private static final long serialVersionUID = 1L;

    /**
     * Nom du Logger
     */
    private static final String NOM_LOGGER = "SignatureXadesApplet";

    /**
     * Nom du parametre specifiant le type de hash utilise pour la signature
     */
    private static final String PARAM_TYPE_HASH = "typeHash";

    /**
     * Nom du parametre donnant la méthode javascript à appeler en fin de traitement
     */
    protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT = "methodeJavascriptFinTraitement";

    /**
     * Le type de hash préconisé dans la signature
     */
    private TypeAlgorithmHash typeHash = TypeAlgorithmHash.SHA1;

    /**
     * Les fichiers en attente de signature
     */
    private Map<String, SignatureFichier> fichiersEnAttentes = new HashMap<>();
    /**
     * Les hashs de fichiers en attente de signature
     */
    private Map<String, SignatureHashFichier> empreintesEnAttentes = new HashMap<>();

    private StandardSignatureXadesProcessor signatureXadesProcessor;

    /**
     * Nom de la méthode javascript à appeler en fin de traitement
     */
    protected String methodeJavascriptFinTraitement;

    static {
        LoggerFactory.setNomLogger(NOM_LOGGER);
    }

    @Override
    public void init() {
        // Initialisation de l'applet de base
        super.init();
        // Type de hash utilise pour la signature
        setTypeHash(getParameterAvecMessage(PARAM_TYPE_HASH));
        // Nom de la methode javascript a appeler en fin de traitement
        setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));
        appellerMethodeJavascript(methodeJavascriptFinAttente);
        LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());
    }

    protected void initialiserGui() throws Throwable {
        try {
            LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramétres", getClass());
            if (fichiersEnAttentes.isEmpty() && empreintesEnAttentes.isEmpty()) {
                throw new ParametrageException("Aucun fichier ou hash de fichier à signer n'est présent");
            }
            for (SignatureFichier signatureFichier : fichiersEnAttentes.values()) {
                boolean fichierPresent = signatureFichier != null && signatureFichier.getFichier().exists() && signatureFichier.getFichier().canRead();
                if (!fichierPresent) {
                    throw new ParametrageException("Le fichier [" + signatureFichier.getFichier().getPath() + "] est soit inexistant ou bien inaccessible en lecture");
                }
            }
            signatureXadesProcessor.ajouterInformationsPourModuleValidation(originePlateforme,
                    origineOrganisme,
                    origineItem,
                    origineContexteMetier);
            selectionnerCertificat();
        } catch (ParametrageException e) {
            LogManager.getInstance().afficherMessageInfo(e.getMessage(), getClass());
            JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ALERTE"), JOptionPane.WARNING_MESSAGE);
            lireLogs(getClass());
            System.exit(0);
        }
    }

    @Override
    protected void onSelection(KeyPair keyPair) throws ExecutionException {
        signer(keyPair);
    }

    /**
     * Methode de signature
     *
     * @param keyPairSignature
     * @throws ExecutionException
     */
    private void signer(KeyPair keyPairSignature) throws ExecutionException {
        try {
            // Signature des fichiers.
            if (!fichiersEnAttentes.isEmpty()) {
                for (Map.Entry<String, SignatureFichier> entry : fichiersEnAttentes.entrySet()) {
                    String identifiant = entry.getKey();
                    SignatureFichier signatureFichier = entry.getValue();
                    signatureXadesProcessor.signerEnXades(keyPairSignature, signatureFichier);
                    File xml = signatureFichier.getFichierSignatureXml();
                    fichiersSignatures.put(identifiant, xml);
                }
            }
            // Signature des hashs.
            if (!empreintesEnAttentes.isEmpty()) {
                for (SignatureHashFichier signatureHashFichier : empreintesEnAttentes.values()) {
                    signatureXadesProcessor.signerEnXades(keyPairSignature, signatureHashFichier);
                }
            }

            if (!fichiersEnAttentes.isEmpty()) {
                for (Map.Entry<String, SignatureFichier> entry : fichiersEnAttentes.entrySet()) {
                    String id = entry.getKey();
                    File xmlFile = entry.getValue().getFichierSignatureXml();
                    appellerMethodeJavascript(methodeJavascriptRenvoiResultat, new String[]{id, Boolean.TRUE.toString(), xmlFile.getAbsolutePath()});
                    // --> on utilise le chemin absolu du fichier xml
                }
            }
            if (!empreintesEnAttentes.isEmpty()) {
                for (Map.Entry<String, SignatureHashFichier> entry : empreintesEnAttentes.entrySet()) {
                    String id = entry.getKey();
                    appellerMethodeJavascript(methodeJavascriptRenvoiResultat, id, entry.getValue().getContenuSignatureXml());
                }
            }

            // si succès
            fichiersEnAttentes.clear();
            empreintesEnAttentes.clear();
            appellerMethodeJavascript(methodeJavascriptFinTraitement);

            for (Map.Entry<String, File> e : fichiersSignatures.entrySet()) {
                String id = e.getKey();
                File originalXmlFile = e.getValue();
                try {
                    // Extrait la valeur base64 de la balise SignatureValue (sans les balises XML)
                    String rawB64 = extractRawSignatureValue(originalXmlFile);
                    // Enregistrer la signature brute en base64
                    Path rawOutput = Paths.get("signature_xades_" + id + ".txt");
                    Files.write(rawOutput, rawB64.getBytes(StandardCharsets.UTF_8));
                    LogManager.getInstance().afficherMessageInfo("Signature XAdES brute (base64 uniquement) enregistrée dans : "
                            + rawOutput.toAbsolutePath(), getClass());
                    byte[] signatureBytes = java.util.Base64.getDecoder().decode(rawB64);
                    xadesSignatures.put(id, signatureBytes);

                    LogManager.getInstance().afficherMessageInfo("Contenu signature XAdES pour ID " + id + " : " + rawB64.substring(0, Math.min(50, rawB64.length())) + "...", getClass());
                } catch (Exception ex) {
                    LogManager.getInstance().afficherMessageErreur("Erreur lors de l'extraction de la signature XAdES pour ID: " + id, ex, getClass());
                    throw new ExecutionException("Impossible d'extraire la signature XAdES pour ID: " + id, ex);
                }
            }
        } finally {
            appellerMethodeJavascript(methodeJavascriptFinAttente);
        }
    }

    /**
     * Récupère toutes les signatures XAdES enregistrées, encodées en Base64.
     * @return une Map contenant les identifiants et leurs signatures en Base64.
     */
    public static Map<String, String> getAllXadesSignatureBase64() {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : xadesSignatures.entrySet()) {
            String id = entry.getKey();
            byte[] signatureBytes = entry.getValue();
            String base64Content = java.util.Base64.getEncoder().encodeToString(signatureBytes);
            result.put(id, base64Content);
        }
        return result;
    }

    /**
     * Sauvegarde une signature XAdES spécifique en Base64 dans un fichier.
     * @param id l'identifiant de la signature.
     * @param filePath le chemin du fichier où sauvegarder la signature Base64.
     * @throws IOException si une erreur survient lors de l'écriture.
     * @throws IllegalArgumentException si aucune signature n'est trouvée pour l'ID donné.
     */
    public static void saveRawXadesSignature(String id, String filePath) throws IOException {
        byte[] signatureBytes = xadesSignatures.get(id);
        if (signatureBytes != null) {
            String base64Content = java.util.Base64.getEncoder().encodeToString(signatureBytes);
            Files.write(Paths.get(filePath), base64Content.getBytes(StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException("No XAdES signature found for ID: " + id);
        }
    }

    /**
     * Récupère une copie de toutes les signatures XAdES en bytes bruts, indexées par leur identifiant.
     * @return une Map contenant les identifiants et leurs signatures en bytes bruts.
     */
    public static Map<String, byte[]> getAllXadesSignatureBytes() {
        return new HashMap<>(xadesSignatures); // Retourne une copie de la map
    }

    /**
     * Classe qui encapsule à la fois les bytes bruts et le XML complet d'une signature XAdES.
     */
    public static class XadesSignatureInfo {
        private final byte[] rawSignatureBytes;
        private final byte[] fullXmlBytes;

        public XadesSignatureInfo(byte[] rawSignatureBytes, byte[] fullXmlBytes) {
            this.rawSignatureBytes = rawSignatureBytes;
            this.fullXmlBytes = fullXmlBytes;
        }

        public byte[] getRawSignatureBytes() {
            return rawSignatureBytes;
        }

        public byte[] getFullXmlBytes() {
            return fullXmlBytes;
        }

        public String getRawSignatureBase64() {
            return java.util.Base64.getEncoder().encodeToString(rawSignatureBytes);
        }

        public String getFullXmlAsString() {
            return fullXmlBytes != null ? new String(fullXmlBytes, java.nio.charset.StandardCharsets.UTF_8) : null;
        }
    }

    /**
     * Récupère toutes les informations disponibles sur les signatures XAdES (bytes bruts et XML complet).
     * @return une Map contenant les identifiants et leurs infos de signature associées.
     * @throws IOException si une erreur survient lors de la lecture des fichiers XML complets.
     */
    public static Map<String, XadesSignatureInfo> getAllXadesSignatureInfo() throws IOException {
        Map<String, XadesSignatureInfo> result = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : xadesSignatures.entrySet()) {
            String id = entry.getKey();
            byte[] rawSignature = entry.getValue();
            // On cherche le fichier complet correspondant (supposé nommé ainsi)
            File fullXmlFile = new File("signature_xades_full_" + id + ".xml");
            byte[] fullXml = null;
            if (fullXmlFile.exists()) {
                fullXml = Files.readAllBytes(fullXmlFile.toPath());
            }
            result.put(id, new XadesSignatureInfo(rawSignature, fullXml));
        }
        return result;
    }

    /**
     * Extrait la valeur (contenu texte) de la balise <SignatureValue> d'un fichier XML de signature.
     * @param xmlFile le fichier XML contenant la signature XAdES.
     * @return le contenu Base64 de la signature sans les balises XML.
     * @throws Exception si le parsing ou l'extraction échoue.
     */
    private String extractRawSignatureValue(File xmlFile) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Refuse les DOCTYPE pour eviter la resolution d'entites externes
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
        org.w3c.dom.Document doc = db.parse(xmlFile);
        doc.getDocumentElement().normalize();
        // Cherche la balise <SignatureValue> dans le bon namespace XMLDSig
        org.w3c.dom.NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
        if (nl.getLength() == 0) {
            throw new RuntimeException("Aucune balise <SignatureValue> trouvée dans " + xmlFile.getName());
        }
        return nl.item(0).getTextContent().trim();
    }

    /**
     * Transmet au serveur le résultat de la signature d'un hash, si une méthode JavaScript est renseignée.
     *
     * @param methodeJavascript la méthode JavaScript à appeler
     * @param identifiant       l'identifiant du hash de fichier
     * @param signatureHashXml  la signature XML du hash
     */
    protected void appellerMethodeJavascript(String methodeJavascript, String identifiant, String signatureHashXml) {
        if (methodeJavascript != null) {
            appellerServeur(methodeJavascript, identifiant, signatureHashXml);
        }
    }


    /**
     * Utilisation de la methode appellerSrv en envoyant le jsonObject{method, identifiant, signatureHashXml}
     *
     * @param methodeJavascript    Méthode js
     * @param identifiant          identifiant de fichier
     * @param signatureHashXml     signatureHashXml
     */
    protected void appellerServeur(String methodeJavascript, String identifiant, String signatureHashXml) {
        LogManager.getInstance().afficherMessageInfo(" ------------  Debut appellerServeur ---------------", getClass());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascript);
            jsonObject.put("identifiant", identifiant);
            jsonObject.put("signatureHashXml", signatureHashXml);
            jsonObject.put("token", getParameterAvecMessage("token"));
            jsonObject.put("hashToken", getParameterAvecMessage("hashToken"));
            appellerSrv(true, jsonObject);
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo("Une Erreur est survenue lors de la creation du jsonObject d'appel NodeJs", getClass());
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
        }
        LogManager.getInstance().afficherMessageInfo(" ------------  Fin appellerServeur ---------------", getClass());
    }

    /**
     * Signature du fichier avec la clé privée du certificat fourni en paramètre
     *
     * @param signatureFichier Le fichier en cours de signature
     * @throws SignatureExecutionException Erreurs lors de la signature
     */
    private void signerFichier(SignatureFichier signatureFichier, KeyPair keyPairSignature) throws SignatureExecutionException {
        LogManager.getInstance().afficherMessageInfo("Signature du fichier [" + signatureFichier.getFichier().getAbsolutePath() + "]", getClass());
        // Appel à la bibliotéque pour la signature.
        signatureXadesProcessor.signerEnXades(keyPairSignature, signatureFichier);
    }

    /**
     * Signature du Hash du fichier avec la clé privée du certificat fourni en paramètre
     *
     * @param signatureHashFichier Le hash du fichier en cours de signature
     * @throws SignatureExecutionException Erreurs lors de la signature
     */
    private void signerHashFichier(SignatureHashFichier signatureHashFichier, KeyPair keyPairSignature) throws SignatureExecutionException {
        LogManager.getInstance().afficherMessageInfo("Signature du hash du fichier [" + signatureHashFichier.getHashFichier() + "]", getClass());
        // Appel à la bibliotéque pour la signature.
        signatureXadesProcessor.signerEnXades(keyPairSignature, signatureHashFichier);
    }

    /**
     * Initialisation du {@link StandardSignatureXadesProcessor} avec les informations
     * précédement récupérees dans les paramètres de l'applet
     *
     * @param urlModuleValidation L'url du module de validation de la signature
     */
    public void initialiser(String urlModuleValidation) {
        LogManager.getInstance().afficherMessageInfo("Url module validation : " + urlModuleValidation, getClass());
        signatureXadesProcessor = new StandardSignatureXadesProcessor(urlModuleValidation, typeHash);
        // Init liste attente des fichiers et hash (au cas ou l'initialiser de l'applet est appele plusieurs fois
        fichiersEnAttentes.clear();
        empreintesEnAttentes.clear();
        fichiersSignatures.clear();

    }

    /**
     * Memorisation d'un fichier a signer en xades
     *
     * @param identifiantFichier  L'identifiant Unique du fichier
     * @param cheminAccesFichier Le chemin du fichier à signer
     * @return Vrai si l'opération s'est bien déroulée
     */
    public boolean ajouterFichier(String identifiantFichier, String cheminAccesFichier) {
        LogManager.getInstance().afficherMessageInfo("Identifiant du fichier : " + identifiantFichier, getClass());
        LogManager.getInstance().afficherMessageInfo("Chemin du fichier : " + cheminAccesFichier, getClass());
        // Memorisation du fichier a signer en xades
        try {
            if (cheminAccesFichier != null) {
                SignatureFichier signatureFichier = new SignatureFichier(new File(cheminAccesFichier));
                fichiersEnAttentes.put(identifiantFichier, signatureFichier);
                return true;
            } else {
                LogManager.getInstance().afficherMessageWarning("Le fichier " + cheminAccesFichier + " n'est pas accessible", getClass());
            }
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
        }
        return false;

    }

    /**
     * Memorisation d'un hash de fichier a signer en xades
     *
     * @param identifiantHashFichier L'identifiant Unique du fichier
     * @param hashFichier             Le hash du fichier à signer
     * @param nomFichier              Le nom du fichier
     * @return Vrai si l'opération s'est bien déroulée
     */
    public boolean ajouterHashFichier(String identifiantHashFichier, String hashFichier, String nomFichier) {
        LogManager.getInstance().afficherMessageInfo("Identifiant du hash : " + identifiantHashFichier, getClass());
        LogManager.getInstance().afficherMessageInfo("Valeur du hash : " + hashFichier, getClass());
        boolean valeurRenseignee = false;
        try {
            empreintesEnAttentes.put(identifiantHashFichier, new SignatureHashFichier(nomFichier, hashFichier));
            valeurRenseignee = true;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
        }
        return valeurRenseignee;
    }

    /**
     * Renseigne le type de hash préconisé
     *
     * @param typeHash
     */
    public void setTypeHash(String typeHash) {
        if (typeHash != null) {
            try {
                TypeAlgorithmHash typeAlgorithmHash = TypeAlgorithmHash.valueOf(typeHash);
                if (typeAlgorithmHash != null) {
                    this.typeHash = typeAlgorithmHash;
                }
            } catch (IllegalArgumentException e) {
                LogManager.getInstance().afficherMessageWarning("Le type de hash spécifié en paramétre n'est pas valide, du coup on utilise le type de hash par defaut : " + this.typeHash, getClass());
            }
        }
    }

    /**
     * Renseigne le type de hash préconisé
     *
     * @param typeHash
     */
    public void setTypeHash(TypeAlgorithmHash typeHash) {
        this.typeHash = typeHash;
    }


    /**
     * @param methodeJavascriptFinTraitement
     */
    public void setMethodeJavascriptFinTraitement(String methodeJavascriptFinTraitement) {
        this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
    }

    public Map<String, byte[]> getAllSignatureXmlBytes() throws IOException {
        Map<String, byte[]> result = new HashMap<>();
        for (Map.Entry<String, File> entry : fichiersSignatures.entrySet()) {
            byte[] xml = Files.readAllBytes(entry.getValue().toPath());
            result.put(entry.getKey(), xml);
        }
        return result;
    }
}
