/*
 * Collects documents to sign from the host page (XAdES file hashes, whole PDFs given as Base64 or
 * as a file, or PDF hashes), then, once a certificate is chosen, signs each pending item with its
 * private key and sends all results to the server URL in one PUT request. Items wait in two maps
 * keyed by identifier until onSelection runs. The XAdES path runs only after initialiserXades,
 * while any ajouterPades call turns the PAdES path on. modeSignature decides whether PDFs are
 * signed whole into temporary files ("modeBase") or as detached signatures over a hash
 * ("modeHash"), and also how the JSON result is sent. Signed PDFs travel as markers in the JSON
 * that are swapped for streamed Base64 while the request body is written, and the reply is checked
 * for an OK code before the process exits.
 */
package fr.ralvitia.signature.client.srvcrypto;

import fr.ralvitia.signature.applet.bean.SignatureHashFichier;
import fr.ralvitia.signature.client.AbstractInfosModuleValidationApplet;
import fr.ralvitia.signature.client.JsonSignatureMerger;
import fr.ralvitia.signature.client.MessageErreurEchange;
import fr.ralvitia.signature.client.ProxyHttpClient;
import fr.ralvitia.signature.client.bean.FichierEntreeTamponne;
import fr.ralvitia.signature.client.bean.SignaturePadesClient;
import fr.ralvitia.signature.client.bean.SignaturePadesFichier;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.client.commun.util.FichiersTemporaires;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosVerificationCertificat;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.http.JournalEchange;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureMixteApplet extends AbstractInfosModuleValidationApplet {

    /**
     * Only read by putResultToServer in "modeHash": it is handed to JsonSignatureMerger and the
     * merged object is added to the result. When it is null, a warning is logged and the result
     * goes out without it.
     */
    private JSONObject legacyJsonData;

    public void setLegacyJsonData(JSONObject legacyJsonData) {
        this.legacyJsonData = legacyJsonData;
        LogManager.getInstance().afficherMessageInfo("Legacy JSON data set successfully", getClass());
    }

    private static final String NOM_LOGGER = "SignatureMixteXadesPadesApplet";

    private static final String PARAM_TYPE_HASH = "typeHash";

    public SignaturePadesClient signaturePadesClient;

    protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT = "methodeJavascriptFinTraitement";

    /**
     * Defaults to SHA1. It is read only when initialiserXades builds the XAdES processor, so a
     * setTypeHash call after that does not change the processor already built.
     */
    private TypeAlgorithmHash typeHash = TypeAlgorithmHash.SHA1;

    /**
     * Pending XAdES hashes keyed by identifier; a repeated identifier replaces the earlier entry.
     * HashMap iteration order is not insertion order, so files are signed and numbered in no set
     * order.
     */
    private final Map<String, SignatureHashFichier> empreintesEnAttentes = new HashMap<String, SignatureHashFichier>();

    /**
     * Pending PAdES entries keyed by identifier, holding whole PDFs (Base64 or file) as well as
     * hash-only entries. onSelection fills in their signed file or signed Base64, and
     * putResultToServer reads them back.
     */
    private final Map<String, SignaturePadesFichier> pdfEnAttentes = new HashMap<String, SignaturePadesFichier>();

    private static final String REPERE_FICHIER_SIGNE = "@@FICHIER_SIGNE_";

    /**
     * Accepts one or more digits, so markers are still found once there are ten or more signed
     * files.
     */
    private static final Pattern MOTIF_FICHIER_SIGNE = Pattern.compile(REPERE_FICHIER_SIGNE + "\\d+@@");

    /**
     * The lazy group trims surrounding whitespace, so "<code> OK </code>" yields "OK". The class
     * [^<] also crosses line breaks, so this pattern needs no DOTALL.
     */
    private static final Pattern CODE_REPONSE = Pattern.compile("<code>\\s*([^<]*?)\\s*</code>");

    private static final Pattern MESSAGE_REPONSE = Pattern.compile(
            "<messageErreur>\\s*([^<]*?)\\s*</messageErreur>", Pattern.DOTALL);

    /**
     * Set only by initialiserXades; until then onSelection neither counts nor signs the pending
     * hashes.
     */
    private boolean signatureXades;

    private StandardSignatureXadesProcessor signatureXadesProcessor;

    /**
     * Set by every ajouterPades call before its entry is built, so it stays true even when
     * building that entry fails.
     */
    private boolean signaturePades;
    private String url;
    /**
     * Compared case-insensitively with "modeBase" and "modeHash" in onSelection and
     * putResultToServer. Any other value matches neither branch, so PDFs are neither signed nor
     * sent.
     */
    private String modeSignature = "modeBase";

    static {
        // Runs once when the class is loaded, so the logger name is set before any code here logs.
        LoggerFactory.setNomLogger(NOM_LOGGER);
    }

    public void setUrlServeur(String url) {
        this.url = url;
    }

    /**
     * A malformed URL is only logged; the caller is not told that the PKCS#11 library reference
     * was not set.
     */
    public void setUrlPkcs11(String url) {
        LogManager.getInstance().afficherMessageInfo("Appel de setUrlPkcs11 avec l'URL : " + url, getClass());
        try {
            LogManager.getInstance().afficherMessageInfo("Tentative d'appel à setUrlPkcs11LibRefXml avec l'URL : " + url, getClass());
            setUrlPkcs11LibRefXml(url);
            LogManager.getInstance().afficherMessageInfo("Appel réussi à setUrlPkcs11LibRefXml", getClass());
        } catch (MalformedURLException e) {
            LogManager.getInstance().afficherMessageErreur("Erreur lors de l'appel à setUrlPkcs11LibRefXml", e, getClass());
        }
    }

    protected String methodeJavascriptFinTraitement;

    /**
     * Both constructors pass null to the parent; this one keeps the default "modeBase".
     */
    public SignatureMixteApplet() {
        super(null);
    }

    public SignatureMixteApplet(String modeSignature) {
        super(null);
        this.modeSignature = modeSignature;
    }

    @Override
    public void init() {
        super.init();

        setTypeHash(getParameterAvecMessage(PARAM_TYPE_HASH));

        setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));

        appellerMethodeJavascript(methodeJavascriptFinAttente);

        LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());

    }

    /**
     * Does nothing unless the XAdES or the PAdES path is on. When aliasSearched is already known,
     * the certificate chooser is skipped and signing starts straight away through onSelection.
     */
    protected void initialiserGui() throws Throwable {

        LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramètres", getClass());
        if (signatureXades || signaturePades) {
            if (aliasSearched != null) {
                onSelection(aliasSearched);
            } else {
                selectionnerCertificat();
            }
        }
    }

    /**
     * Writes a copy of a signed XAdES document as signature_xades_<identifiant>.xml, resolved
     * against the working directory. Write failures are logged and not rethrown, so a failed copy
     * never stops the signing loop.
     */
    private void ecrireFichierFC(String identifiant, String contenuFc) {
        try {
            File dossier = new File(".").getCanonicalFile();
            File fichier = new File("signature_xades_" + identifiant + ".xml");
            // Both paths are canonical before the comparison, so an identifier whose separators
            // and ".." segments resolve outside the working directory is refused with an error log
            // and nothing is written.
            if (!fichier.getCanonicalFile().toPath().startsWith(dossier.toPath())) {
                LogManager.getInstance().afficherMessageErreur(
                        "Identifiant invalide pour la sauvegarde du FC : " + identifiant, getClass());
                return;
            }
            try (FileWriter writer = new FileWriter(fichier)) {
                writer.write(contenuFc);
            }
            LogManager.getInstance().afficherMessageInfo("FC sauvegardé dans le fichier : " + fichier.getAbsolutePath(), getClass());
        } catch (IOException e) {
            LogManager.getInstance().afficherMessageErreur("Erreur lors de la sauvegarde du FC : " + e.getMessage(), getClass());
        }
    }

    @Override
    protected void onSelection(KeyPair keyPairSignature) throws ExecutionException {
        PrivateKey privateKey = keyPairSignature.getPrivateKey();
        Certificate certificat = keyPairSignature.getCertificate();
        int nombreFichiers =
                (signatureXades ? empreintesEnAttentes.size() : 0) + (signaturePades ? pdfEnAttentes.size() : 0);
        ProgressionSignature progression = new ProgressionSignature(nombreFichiers);
        int numeroFichier = 0;
        boolean toutSigne = false;
        try {
            if (signatureXades) {
                LogManager.getInstance().afficherMessageInfo("-------------   Signature Xades   ------------------ ", getClass());
                LogManager.getInstance().afficherMessageInfo("Starting XAdES signature process", getClass());
                if (!empreintesEnAttentes.isEmpty()) {
                    LogManager.getInstance().afficherMessageInfo("Processing " + empreintesEnAttentes.size() + " pending XAdES signatures", getClass());

                    // Each hash is signed and then checked straight away through
                    // getContenuSignatureXml, so the signed XML must be on the entry once
                    // signerHashFichier returns.
                    for (String identifiant : empreintesEnAttentes.keySet()) {
                        LogManager.getInstance().afficherMessageInfo("Preparing to sign XAdES document with ID: " + identifiant, getClass());
                        SignatureHashFichier signatureHashFichier = empreintesEnAttentes.get(identifiant);
                        LogManager.getInstance().afficherMessageInfo("Hash du fichier : " + signatureHashFichier.getHashFichier(), getClass());
                        // position du fichier dans la progression
                        numeroFichier++;
                        progression.debuterFichier(numeroFichier, nombreFichiers, "signature XAdES n° " + identifiant);
                        progression.avancer(I18nUtil.get("SIGNATURE_XADES_EN_COURS"), 50);
                        // puis la signature XADES du hash
                        this.signerHashFichier(signatureHashFichier, keyPairSignature);

                        // Log the FC content
                        String fc = signatureHashFichier.getContenuSignatureXml();
                        LogManager.getInstance().afficherMessageInfo("FC généré pour l'ID " + identifiant + " :\n" + fc, getClass());

                        // Write FC to file
                        ecrireFichierFC(identifiant, fc);
                        LogManager.getInstance().afficherMessageInfo("Successfully signed XAdES document with ID: " + identifiant, getClass());
                        progression.terminerFichier("Fichier signé");
                    }
                }
            }

            if (signaturePades) {
                // Whole-PDF signing. Each document is read from its file or decoded from Base64
                // and signed into a fresh temporary PDF, and the resulting file is recorded on the
                // entry for putResultToServer to stream out.
                if (this.modeSignature.equalsIgnoreCase("modeBase")) {
                    LogManager.getInstance().afficherMessageInfo("-------------   Signature Pades   ------------------ ", getClass());
                    LogManager.getInstance().afficherMessageInfo("Starting PAdES signature process", getClass());
                    LogManager.getInstance().afficherMessageInfo("Mode Pades: Memory processing initialized", getClass());

                    for (String identifiant : pdfEnAttentes.keySet()) {
                        LogManager.getInstance().afficherMessageInfo("Processing PAdES signature for document ID: " + identifiant, getClass());
                        SignaturePadesFichier signaturepadesFichier = this.pdfEnAttentes.get(identifiant);
                        File fichierSource = signaturepadesFichier.getFichierSource();
                        String contenuBase64 = signaturepadesFichier.getContenuBase64();
                        // taille estimée en Ko (le Base64 occupe 4/3 de la taille réelle)
                        long tailleKo = fichierSource != null ? fichierSource.length() / 1024L
                                : contenuBase64 != null ? contenuBase64.length() * 3L / 4L / 1024L : 0L;
                        // The size label comes from the file length or, for Base64 input, three
                        // quarters of the text length: 136536 characters give 136536*3/4 = 102402
                        // bytes, and 102402/1024 = 100 Ko. With neither source it shows 0.
                        numeroFichier++;
                        progression.debuterFichier(numeroFichier, nombreFichiers,
                                "n° " + identifiant + " (" + tailleKo + " Ko)");

                        // Reading the source file
                        InputStream inputStreamSource = null;
                        File fichierDestination = null;
                        OutputStream outputStreamDestination = null;
                        try {
                            // A source file takes precedence over Base64 content, which is how the
                            // File variant of ajouterPadesFichier works despite storing null
                            // content.
                            if (fichierSource != null) {
                                LogManager.getInstance().afficherMessageInfo("Reading received PDF file for document ID: " + identifiant, getClass());
                                inputStreamSource = new FileInputStream(fichierSource);
                            } else {
                                LogManager.getInstance().afficherMessageInfo("Decoding Base64 content for document ID: " + identifiant, getClass());
                                // The whole decoded PDF is held in memory here, unlike the file
                                // branch, which streams from disk.
                                byte[] contenuFichierSource =
                                        Base64.decode(contenuBase64);
                                inputStreamSource = new ByteArrayInputStream(contenuFichierSource);
                            }
                            LogManager.getInstance().afficherMessageInfo("Creating temporary PDF file for signature", getClass());
                            // Create temporary file for signing
                            fichierDestination = File.createTempFile("fichier_pdf_applet_signature_pades", ".pdf");
                            // A fallback only: the destination is deleted explicitly when signing
                            // fails, or by the cleanup in putResultToServer after sending.
                            fichierDestination.deleteOnExit();
                            outputStreamDestination = new FileOutputStream(fichierDestination);
                            // Preparation covers the first 5 % of the bar; the signing callback
                            // below fills 5 % to 95 %.
                            progression.avancer("Préparation du fichier", 5);
                        } catch (IOException e) {
                            LogManager.getInstance().afficherMessageInfo("Error during file preparation for PAdES signature, ID: " + identifiant, getClass());
                            // Any failure while opening the source, decoding it or creating the
                            // temporary file aborts the whole run, so no result is sent.
                            throw new ExecutionException(
                                    "Une Erreur est survenue lors du traitement du fichier devant être signé en Pades",
                                    e);
                        }
                        // Both streams are set whenever the try above completes, because each
                        // branch either assigns them or throws.
                        if (inputStreamSource != null && outputStreamDestination != null) {
                            // Prepare signature
                            String cn = CertificatUtil.getCN(keyPairSignature.getCertificate()
                                    .getSubjectX500Principal());
                            LogManager.getInstance().afficherMessageInfo("Building signature text for CN: " + cn, getClass());
                            // The visible text is built line by line: the localized signer
                            // message, then the signer type if any, then the certificate CN (an
                            // empty line if there is none), then a localized date label followed
                            // by the date when one is given. For example, with a type and no date
                            // the text has three lines.
                            String signatureTexte = I18nUtil.get("SIGNATURE_PADES_MESSAGE_SIGNATAIRE");
                            if (!Util.estVide(signaturepadesFichier.getTypeSignataire())) {
                                signatureTexte += "\n" + signaturepadesFichier.getTypeSignataire();
                            }
                            signatureTexte += "\n" + (cn != null ? cn : "");

                            if (!Util.estVide(signaturepadesFichier.getSignatureDatePades())) {
                                signatureTexte += "\n" + I18nUtil.get("SIGNATURE_PADES_MESSAGE_DATE") + " "
                                        + signaturepadesFichier.getSignatureDatePades();
                            }
                            // Pades signature (long process)
                            try {
                                LogManager.getInstance().afficherMessageInfo("Starting PDF signing process for ID: " + identifiant, getClass());
                                // The date flag is true exactly when a date string was given,
                                // matching the date line added to the text. The page must not be
                                // null for whole-PDF signing, since getIndexPage() is unboxed
                                // here.
                                SignaturePadesClient.signerFichierPdf(inputStreamSource, outputStreamDestination,
                                        certificat, privateKey, signaturepadesFichier.getPositionSignaturePades(),
                                        null,
                                        null,
                                        signatureTexte, // text
                                        !Util.estVide(signaturepadesFichier.getSignatureDatePades()), // signature_date
                                        signaturepadesFichier.getStyleSignature(),
                                        signaturepadesFichier.getImageSignature(), // valeur imageSignature
                                        signaturepadesFichier.getIndexPage().intValue(), // valeur page index
                                        signaturepadesFichier.getTypePosition(),
                                // progress callback: 0-5% file preparation, 5-95% the actual
                                // signing (90% of the bar)
                                        new FichierEntreeTamponne.SuiviLecture() {
                                            @Override
                                            public void avancement(int pourcentage) {
                                                // Maps the signer's 0 to 100 onto 5 to 95 with
                                                // integer arithmetic: 50 gives 5 + 4500/100 = 50, 33
                                                // gives 5 + 2970/100 = 34, and 100 gives 95.
                                                progression.avancer(I18nUtil.get("SIGNATURE_PADES_EN_COURS") + " "
                                                        + pourcentage + " %", 5 + pourcentage * 90 / 100);
                                            }
                                        });
                                // Closing before the signed file is recorded makes sure the output
                                // is fully written to disk. The finally below closes both streams
                                // again.
                                inputStreamSource.close();
                                outputStreamDestination.close();

                                LogManager.getInstance().afficherMessageInfo("PDF signing completed successfully for ID: " + identifiant +
                                        " at location: " + fichierDestination.getAbsolutePath(), getClass());
                                // Setting fichierSigne marks success. putResultToServer uses it to
                                // send a marker rather than Base64, and the finally below keeps
                                // the destination only when it is set.
                                signaturepadesFichier.setFichierSigne(fichierDestination);
                                // The input PDF is handed for deletion as soon as its signed copy
                                // exists, including a file passed in by the caller.
                                FichiersTemporaires.supprimer(fichierSource);
                                progression.terminerFichier("Fichier signé");

                            } catch (IOException e) {
                                LogManager.getInstance().afficherMessageInfo("Error during PDF signing process for ID: " + identifiant, getClass());
                                throw new ExecutionException(
                                        "Une erreur est survenue lors de la tentative de création de la signature Pades",
                                        e);
                            } finally {
                                try {
                                    inputStreamSource.close();
                                    outputStreamDestination.close();
                                } catch (IOException e) {
                                    LogManager.getInstance().afficherMessageWarning(
                                            "Fermeture des fichiers de la signature impossible : " + e.getMessage(),
                                            getClass());
                                }
                                // si la signature a échoué, le fichier de
                                // destination n'a aucune raison de rester
                                if (signaturepadesFichier.getFichierSigne() == null) {
                                    FichiersTemporaires.supprimer(fichierDestination);
                                }
                            }
                        }
                    }
                } else if (this.modeSignature.equalsIgnoreCase("modeHash")) {
                    // Hash-only mode. Each entry carries only the PDF hash, and the detached
                    // signature bytes are stored Base64-encoded in contenuBase64Signe.
                    // putResultToServer sends that value directly, since no signed file is set.
                    // Any exception is logged and rethrown as ExecutionException, which stops the
                    // batch.
                    LogManager.getInstance().afficherMessageInfo("-------------   Signature Pades (Hash-Only)   ------------------ ", getClass());
                    for (String identifiant : pdfEnAttentes.keySet()) {
                        SignaturePadesFichier padesFichier = pdfEnAttentes.get(identifiant);
                        String hashFichier = padesFichier.getHashFichier();

                        numeroFichier++;
                        progression.debuterFichier(numeroFichier, nombreFichiers, "empreinte n° " + identifiant);
                        progression.avancer(I18nUtil.get("SIGNATURE_PADES_EN_COURS"), 50);

                        LogManager.getInstance().afficherMessageInfo("Creating detached PAdES signature for ID: " + identifiant +
                                ", hash: " + hashFichier, getClass());

                        try {
                            byte[] signatureBytes = SignaturePadesClient.signerHashPades(
                                    identifiant, hashFichier, certificat, privateKey);
                            String signatureBase64 = Base64.encodeBytes(signatureBytes);
                            padesFichier.setContenuBase64Signe(signatureBase64);
                            LogManager.getInstance().afficherMessageInfo("Detached PAdES signature completed for ID: " + identifiant, getClass());
                            progression.terminerFichier("Fichier signé");
                        } catch (Exception e) {
                            LogManager.getInstance().afficherMessageErreur(
                                    "Error creating PAdES signature for ID: " + identifiant, e, getClass());
                            throw new ExecutionException("PAdES signature failed", e);
                        }
                    }
                }
            }
            // Reached only when every loop finished without throwing.
            toutSigne = true;
        } finally {
            // Un échec de signature remonte à l'appelant sans envoyer de résultat partiel.
            if (toutSigne) {
                LogManager.getInstance().afficherMessageInfo("-------------   Transfert vers serveur   ------------------ ", getClass());
                LogManager.getInstance().afficherMessageInfo("Initiating transfer of results to server", getClass());
                progression.afficherEnvoi(I18nUtil.get("TRANSFERT_EN_COURS"));
                // The certificate sent to the server is read from the same key pair that signed.
                putResultToServer(keyPairSignature.getCertificate());
                LogManager.getInstance().afficherMessageInfo("Transfer to server completed", getClass());
            }
            // Closes the progress display on the failure path. After a transfer, putResultToServer
            // has normally already called System.exit(0), which does not return.
            progression.fermer();
        }
    }

    /**
     * Only reached when signatureXades is set, which means initialiserXades has built the
     * processor with the hash type current at that time.
     */
    private void signerHashFichier(SignatureHashFichier signatureHashFichier, KeyPair keyPairSignature)
            throws SignatureExecutionException {
        LogManager.getInstance().afficherMessageInfo("Signature du hash du fichier [" + signatureHashFichier.getHashFichier() + "]", getClass());
        signatureXadesProcessor.signerEnXades(keyPairSignature, signatureHashFichier);
    }

    /**
     *
     * Initialise la signature xades
     */
    public void initialiserSignatureXades() {
        initialiserXades(null);
    }

    /**
     *
     * Initialiser la signature XADES
     *
     * @param urlModuleValidation url du module de validation (peut être null)
     */
    public void initialiserXades(String urlModuleValidation) {

        // Turns the XAdES path on, builds the processor with the current typeHash and clears
        // pending hashes. So setTypeHash must be called before this method and ajouterHashFichier
        // after it; hashes added earlier are lost.
        this.signatureXades = true;
        LogManager.getInstance().afficherMessageInfo("Url module validation : " + urlModuleValidation, getClass());
        this.signatureXadesProcessor = new StandardSignatureXadesProcessor(urlModuleValidation, typeHash);
        this.empreintesEnAttentes.clear();
    }

    /**
     * Registers a whole PDF given as Base64; the File variant below passes null here. A failure
     * while building the entry is logged and returns false, and an existing identifier is
     * overwritten.
     */
    public boolean ajouterPadesFichier(final String identifiantPdfFichier, final String contenuFichierPdfEnBase64,
                                       final String typeSignataire, final String signatureDate, final String imageSignature,
                                       float signaturePositionBasseX, float signaturePositionBasseY, float signaturePositionHauteX,
                                       float signaturePositionHauteY, Integer page, String typePosition, String styleSignature) {
        LogManager.getInstance().afficherMessageInfo("Identifiant du pdf : " + identifiantPdfFichier, getClass());
        this.signaturePades = true;
        try {
            pdfEnAttentes.put(
                    identifiantPdfFichier,
                    new SignaturePadesFichier(contenuFichierPdfEnBase64, typeSignataire, signatureDate, imageSignature,
                            signaturePositionBasseX, signaturePositionBasseY, signaturePositionHauteX,
                            signaturePositionHauteY, page, typePosition, styleSignature));
            return true;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
            return false;
        }
    }

    /**
     * The (String) cast selects the Base64 overload; a bare null would match both this File
     * overload and the String one and would not compile. The source file is attached afterwards,
     * and onSelection reads it because a file takes precedence over the null content.
     */
    public boolean ajouterPadesFichier(final String identifiantPdfFichier, File fichierPdf,
                                       final String typeSignataire, final String signatureDate, final String imageSignature,
                                       float signaturePositionBasseX, float signaturePositionBasseY, float signaturePositionHauteX,
                                       float signaturePositionHauteY, Integer page, String typePosition, String styleSignature) {
        boolean ajoute = ajouterPadesFichier(identifiantPdfFichier, (String) null, typeSignataire, signatureDate,
                imageSignature, signaturePositionBasseX, signaturePositionBasseY, signaturePositionHauteX,
                signaturePositionHauteY, page, typePosition, styleSignature);
        if (ajoute) {
            pdfEnAttentes.get(identifiantPdfFichier).setFichierSource(fichierPdf);
        }
        return ajoute;
    }


    /**
     * Registers a PDF known only by its hash; onSelection signs that hash in "modeHash" through
     * getHashFichier. Failures and repeated identifiers behave as in ajouterPadesFichier.
     */
    public boolean ajouterPadesHashFichier(final String identifiantPdfFichier, final String hashFichier,
                                           final String typeSignataire, final String signatureDate, final String imageSignature,
                                           float signaturePositionBasseX, float signaturePositionBasseY, float signaturePositionHauteX,
                                           float signaturePositionHauteY, Integer page, String typePosition, String styleSignature) {
        LogManager.getInstance().afficherMessageInfo("Identifiant du pdf (hash-only) : " + identifiantPdfFichier, getClass());
        LogManager.getInstance().afficherMessageInfo("Hash du pdf : " + hashFichier, getClass());
        this.signaturePades = true;
        try {
            pdfEnAttentes.put(
                    identifiantPdfFichier,
                    new SignaturePadesFichier(null, hashFichier, typeSignataire, signatureDate, imageSignature,
                            signaturePositionBasseX, signaturePositionBasseY, signaturePositionHauteX,
                            signaturePositionHauteY, page, typePosition, styleSignature));
            return true;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
            return false;
        }
    }

    /**
     *
     * Ajout un hash de fichier a signer
     *
     * @param identifiantHashFichier identifiant du hash
     * @param hashFichier            hash du fichier
     * @param nomFichier             nom du fichier qui est hashe
     */
    public boolean ajouterHashFichier(final String identifiantHashFichier, final String hashFichier, String nomFichier) {
        // Does not turn the XAdES path on. Entries are signed only if initialiserXades was called
        // first, since that call clears this map.
        LogManager.getInstance().afficherMessageInfo("Identifiant du hash : " + identifiantHashFichier, getClass());
        LogManager.getInstance().afficherMessageInfo("Valeur du hash : " + hashFichier, getClass());

        try {
            this.empreintesEnAttentes
                    .put(identifiantHashFichier, new SignatureHashFichier(nomFichier, hashFichier));
            return true;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
            return false;
        }
    }

    /**
     * valueOf needs the exact enum constant name, case included. An unknown name keeps the current
     * value and logs a warning, and null is ignored.
     */
    public void setTypeHash(String typeHash) {
        if (typeHash != null) {
            try {
                TypeAlgorithmHash typeAlgorithmHash = TypeAlgorithmHash.valueOf(typeHash);
                if (typeAlgorithmHash != null) {
                    this.typeHash = typeAlgorithmHash;
                }
            } catch (IllegalArgumentException e) {
                LogManager.getInstance().afficherMessageWarning(
                        "Le type de hash spécifié en paramètre n'est pas valide, du coup on utilise le type de hash par defaut : "
                                + this.typeHash
                       , getClass());
            }
        }
    }

    public void setMethodeJavascriptFinTraitement(String methodeJavascriptFinTraitement) {
        this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
    }

    @Override
    public String getParameterAvecMessage(String name) {
        return "fr";
    }

    /**
     * Builds the result JSON: a "fichiers" array with one object per pending item, and a
     * "certificat" object from the signing certificate. XAdES items carry idBlob and xmlSignature;
     * PAdES items carry idBlob and contenuSignerPades, which holds either a marker for a signed
     * file or the detached Base64 signature. Sending depends on modeSignature. Each failure is
     * logged, and exchange and unexpected errors are also shown in a dialog. Temporary files are
     * then handed for deletion and the JVM is stopped with System.exit(0).
     */
    public void putResultToServer(X509Certificate certificat) {
        JSONObject result = new JSONObject();
        JSONArray fichiers = new JSONArray();
        // fichiers signés indexés par leur repère @@FICHIER_SIGNE_n@@ dans le JSON
        Map<String, File> fichiersSignes = new HashMap<String, File>();
        try {
            for (String identifiant : empreintesEnAttentes.keySet()) {
                SignatureHashFichier signatureHashFichier = empreintesEnAttentes.get(identifiant);

                JSONObject fichier = new JSONObject();
                fichier.put("idBlob", identifiant);

                // A JSONException here drops only xmlSignature; the entry is still added with its
                // idBlob.
                try {
                    fichier.put("xmlSignature", signatureHashFichier.getContenuSignatureXml());
                }  catch(JSONException e) {
                    LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
                }

                fichiers.put(fichier);
            }
            for (String identifiant : pdfEnAttentes.keySet()) {
                SignaturePadesFichier signaturePadesFichier = pdfEnAttentes.get(identifiant);

                JSONObject fichier = new JSONObject();
                fichier.put("idBlob", identifiant);
                if (signaturePadesFichier.getFichierSigne() != null) {
                    // The number is the map size before the insertion, so markers run 0, 1, 2 and
                    // never repeat within one result.
                    String repere = REPERE_FICHIER_SIGNE + fichiersSignes.size() + "@@";
                    fichiersSignes.put(repere, signaturePadesFichier.getFichierSigne());
                    // Only the short marker goes into the JSON; the file content is inserted when
                    // envoyerAvecFichiersSignes writes the body.
                    fichier.put("contenuSignerPades", repere);
                } else {
                    // Without a signed file, this is the detached signature produced in
                    // "modeHash".
                    fichier.put("contenuSignerPades", signaturePadesFichier.getContenuBase64Signe());
                }
                fichiers.put(fichier);
            }
            result.put("fichiers", fichiers);

            // Informations sur le certificat
            InfosComplementairesCertificat info =
                    CertificatUtil.extraireInformations(certificat, new InfosVerificationCertificat());
            JSONObject certInfo = new JSONObject();
            // net.iharder Base64.encodeObject serializes the public key object with Java
            // serialization and then Base64-encodes the bytes.
            certInfo.put("contenuBase64", Base64.encodeObject(certificat.getPublicKey()));
            certInfo.put("serie", certificat.getSerialNumber().toString());
            certInfo.put("signataire", info.getSignataireComplet());
            certInfo.put("emetteur", info.getEmetteur());
            certInfo.put("dateDebPeriodeDeValidite", info.getDateValiditeDu());
            certInfo.put("dateFinPeriodeDeValidite", info.getDateValiditeAu());
            result.put("certificat", certInfo);

            if (this.modeSignature.equalsIgnoreCase("modeBase")) {
                // Send JSON + files to server (can be heavy if big files)

                ProxyHttpClient proxyHttp=new ProxyHttpClient();
                String reponse;
                // With no signed files, the whole JSON is made ASCII and sent as one string.
                // Otherwise it is streamed from a temporary file, so large PDFs are never held as
                // a single string.
                if (fichiersSignes.isEmpty()) {
                reponse = proxyHttp.callPut(url, enAscii((result.toString())));} else {
                    reponse = envoyerAvecFichiersSignes(proxyHttp, result.toString(), fichiersSignes);}
                // The send counts as done only once the reply passes verifierReponseServeur; the
                // ErreurEchange it throws is handled by the catch below.
                verifierReponseServeur(proxyHttp, reponse);
            }
            else if (this.modeSignature.equalsIgnoreCase("modeHash")) {
                try {
                    // A merge failure is logged and the result is still sent without
                    // mergedSignatureData.
                    if (legacyJsonData != null) {
                        JsonSignatureMerger merger = new JsonSignatureMerger(legacyJsonData);
                        JSONObject mergedJson = merger.mergeSignaturesInMemory();
                        result.put("mergedSignatureData", mergedJson);
                        LogManager.getInstance().afficherMessageInfo("Merged signature data included (in-memory)", getClass());
                    } else {
                        LogManager.getInstance().afficherMessageWarning("No legacy JSON data available for merging", getClass());
                    }
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur(
                            "Merge failed (continuing): " + e.getMessage(), e, getClass());
                }

                LogManager.getInstance().afficherMessageInfo("==================== JSON PAYLOAD ====================", getClass());
                // toString(2) indents by two spaces and logs the full payload, signatures
                // included.
                LogManager.getInstance().afficherMessageInfo(result.toString(2), getClass());
                LogManager.getInstance().afficherMessageInfo("======================================================", getClass());

                // Send
                ProxyHttpClient proxyHttp=new ProxyHttpClient();
                LogManager.getInstance().afficherMessageInfo("Sending to URL: " + url, getClass());
                // This mode always sends the JSON as one string, because hash-only entries never
                // produce signed files or markers.
                String reponse = proxyHttp.callPut(url, enAscii((result.toString())));
                verifierReponseServeur(proxyHttp, reponse);
            }
        } catch (JSONException e) {

            // JSON errors are only logged, with no dialog, and the method still runs on to exit.
            LogManager.getInstance().afficherMessageErreur("JSON Error: " + e.getMessage(), e, getClass());
        } catch (ErreurEchange e) {
            LogManager.getInstance().afficherMessageErreur(
                    "Envoi du resultat de la signature en echec : " + e.getMessage(), e, getClass());
            // MessageErreurEchange turns the exchange error into the text shown to the user.
            JOptionPane.showMessageDialog(FenetrePorteuse.parent(), MessageErreurEchange.texte(e),
                    I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {

            LogManager.getInstance().afficherMessageErreur("Unexpected error: " + e.getMessage(), e, getClass());
            JOptionPane.showMessageDialog(FenetrePorteuse.parent(), e.getMessage(),
                    I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
        } finally {

            // Clean temporary files
            for (SignaturePadesFichier signaturePadesFichier : pdfEnAttentes.values()) {
                // Runs whether or not sending succeeded. The source and signed files of every PDF
                // entry are passed to FichiersTemporaires.supprimer, including a source file
                // passed in by the caller.
                FichiersTemporaires.supprimer(signaturePadesFichier.getFichierSource(),
                        signaturePadesFichier.getFichierSigne());
            }

        }

        // optJSONArray returns null when "fichiers" was never put, in which case the count shows
        // 0.
        JSONArray fichiersResultat = result.optJSONArray("fichiers");
        LogManager.getInstance().afficherMessageInfo(
                "==================== RESULTRESULT ====================   "
                        + (fichiersResultat != null ? fichiersResultat.length() : 0) + " fichier(s)", getClass());
        LogManager.getInstance().afficherMessageInfo("==================== END TRANSFER ====================", getClass());
        // Stops the JVM after every outcome that reaches this point, success or failure alike.
        System
                .exit(0);
    }

    /**
     * Envoi du résultat via un fichier temporaire : le JSON du résultat est
     * coupé à chaque repère {@code @@FICHIER_SIGNE_n@@} et le contenu du fichier
     * signé correspondant y est inséré, encodé en Base64 au vol. Aucune chaîne
     * géante n'est construite. Le fichier temporaire est supprimé après l'envoi.
     */
    private String envoyerAvecFichiersSignes(ProxyHttpClient proxyHttp, String json,
                                             Map<String, File> fichiersSignes) throws IOException {
        // The body file is deleted in the finally block even when writing or sending fails.
        File corps = File.createTempFile("signature_resultat_", ".json");
        try {
            try (OutputStream sortie = new BufferedOutputStream(
                    new FileOutputStream(corps), 65536)) {
                // The JSON between markers is copied as ASCII, and each marker is replaced by the
                // Base64 of its file. For example, {"contenuSignerPades":"@@FICHIER_SIGNE_0@@"}
                // becomes {"contenuSignerPades":"<Base64 of file 0>"}. The quotes around the
                // marker stay, so the Base64 sits inside the JSON string.
                Matcher repere = MOTIF_FICHIER_SIGNE.matcher(json);
                int debut = 0;
                while (repere.find()) {
                    ecrireAscii(sortie, json.substring(debut, repere.start()));
                    ecrireBase64(sortie, fichiersSignes.get(repere.group()));
                    debut = repere.end();
                }
                // Writes the tail after the last marker, or the whole JSON when no marker matched.
                ecrireAscii(sortie, json.substring(debut));
            }
            LogManager.getInstance().afficherMessageInfo(
                    "Corps de la requête : " + corps.length() / 1024 + " Ko", getClass());
            // callPutFichier sends the file itself as the request body, so its size is bounded by
            // disk rather than memory.
            return proxyHttp.callPutFichier(url, corps);
        } finally {
            FichiersTemporaires.supprimer(corps);
        }
    }

    /**
     * Escaping first means the US_ASCII encoder never meets an unmappable character, which would
     * otherwise turn into '?'.
     */
    private static void ecrireAscii(OutputStream sortie, String texte) throws IOException {
        sortie.write(enAscii(texte).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Rend le JSON pur ASCII : les caractères non ASCII sont encodés en
     * séquences d'échappement Unicode JSON.
     */
    static String enAscii(String texte) {
        StringBuilder ascii = new StringBuilder(texte.length());
        for (int i = 0; i < texte.length(); i++) {
            char c = texte.charAt(i);
            if (c < 0x80) {
                ascii.append(c);
            } else {
                ascii.append(String.format("\\u%04x", (int) c));
            }
        }
        return ascii.toString();
    }

    /**
     * Vérifie la réponse du serveur de signature avant de considérer que la
     * signature a été enregistrée : une absence de réponse, un code différent
     * de OK ou une page HTML à la place de la réponse lèvent une
     * {@link ErreurEchange}.
     */
    private void verifierReponseServeur(ProxyHttpClient proxyHttp, String reponse) throws ErreurEchange {
        // A null reply means the PUT failed. The client's last error is rethrown, or a
        // connection-cut error is built when the client recorded none.
        if (reponse == null) {
            ErreurEchange erreur = proxyHttp.getDerniereErreur();
            throw erreur != null ? erreur : JournalEchange.reponseNonConforme(ErreurEchange.CONNEXION_COUPEE, null, "PUT",
                    url, null, -1L, null, "aucune reponse du serveur de signature", getClass());
        }
        // A code element in the reply decides the outcome; only the exact value "OK" passes.
        Matcher code = CODE_REPONSE.matcher(reponse);
        if (code.find()) {
            if (!"OK".equals(code.group(1))) {
                Matcher message = MESSAGE_REPONSE.matcher(reponse);
                // The error code is "SIGNATURE-" plus the reply's code, with the message appended
                // when present. "<code>E1</code><messageErreur>Refus</messageErreur>" gives
                // SIGNATURE-E1 with detail "code=E1 message=Refus".
                throw JournalEchange.reponseNonConforme("SIGNATURE-" + code.group(1), null, "PUT", url, HttpURLConnection.HTTP_OK, -1L,
                        null, "code=" + code.group(1) + (message.find() ? " message=" + message.group(1) : ""),
                        getClass());
            }
        } else if (JournalEchange.estPageHtml(reponse.getBytes(StandardCharsets.UTF_8), null)) {
            // A reply with no code that looks like an HTML page is rejected, even though the HTTP
            // status was 200.
            throw JournalEchange.reponseNonConforme(ErreurEchange.HTTP_200_INVALIDE, null, "PUT", url, HttpURLConnection.HTTP_OK, -1L, null,
                    "page HTML recue a la place de la reponse du serveur de signature", getClass());
        } else if (!reponse.trim().isEmpty()) {
            // Any other non-empty reply without a code only logs a warning and counts as success;
            // an empty reply passes silently.
            LogManager.getInstance().afficherMessageWarning("Reponse inattendue du serveur de signature ("
                    + reponse.length() + " caracteres, sans code d'erreur), consideree comme un succes", getClass());
        }
        LogManager.getInstance().afficherMessageInfo("Resultat de la signature enregistre par le serveur", getClass());
    }

    /** Encode le fichier en Base64 bloc par bloc, directement dans le flux de la requête. */
    private static void ecrireBase64(OutputStream sortie, File fichier) throws IOException {
        // The block size is a multiple of 3, so each full block encodes without padding and the
        // concatenated chunks equal the Base64 of the whole file. A 100000-byte file is read as
        // 49152, 49152 and 1696 bytes, and only the last chunk ends in "==".
        java.util.Base64.Encoder encodeur = java.util.Base64.getEncoder();
        byte[] bloc = new byte[48 * 1024]; // multiple de 3 : aucun padding intermédiaire
        try (InputStream entree = new FileInputStream(fichier)) {
            int taille;
            while ((taille = lireBloc(entree, bloc)) > 0) {
                // Only the final, short block is copied, so the encoder does not read stale bytes
                // left from the previous block.
                sortie.write(encodeur.encode(taille == bloc.length ? bloc : Arrays.copyOf(bloc, taille)));
            }
        }
    }

    /**
     * read may return fewer bytes than asked, so this keeps reading until the block is full or the
     * stream ends. Only the last block can be short, which keeps every earlier block a multiple of
     * 3. At end of stream it returns 0, which ends the loop in ecrireBase64.
     */
    private static int lireBloc(InputStream entree, byte[] bloc) throws IOException {
        int taille = 0;
        int lus;
        while (taille < bloc.length && (lus = entree.read(bloc, taille, bloc.length - taille)) != -1) {
            taille += lus;
        }
        return taille;
    }

}
