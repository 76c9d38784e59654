/*
 * Collects files, precomputed file hashes and recipient certificates, then signs them (XAdES or
 * PAdES), checks signatures already present, encrypts and uploads the content in blocks, and
 * reports the outcome as JSON to a JavaScript callback through the server bridge of the parent
 * class. The expected order of calls is initialiser, which resets every pending map and builds the
 * XAdES processor, then the ajouter methods that fill the pending file and certificate maps, then
 * initialiserGui, which validates that state and picks a mode. Signing waits for a certificate
 * choice, whose key pair enters signerEtChiffrer through onSelection. Verification-only mode goes
 * to verifierPresenceSignature, and the other flag combinations run signerEtChiffrer straight
 * away. signerEtChiffrer walks each envelope/lot group, builds the announce XML response with one
 * entry per block, and empties the pending maps once done.
 */
package fr.ralvitia.signature.client.mpe;

import fr.ralvitia.json.reponse.applet.AbstractReponseSignature;
import fr.ralvitia.json.reponse.applet.InfosCertificat;
import fr.ralvitia.json.reponse.applet.ReponseSignatureHash;
import fr.ralvitia.signature.applet.mpe.infos.AbstractFichier;
import fr.ralvitia.signature.applet.mpe.infos.AbstractMpeInfos;
import fr.ralvitia.signature.applet.mpe.infos.MpeCertificat;
import fr.ralvitia.signature.applet.mpe.infos.MpeFichier;
import fr.ralvitia.signature.applet.mpe.infos.MpeHashFichier;
import fr.ralvitia.signature.client.AbstractInfosModuleValidationApplet;
import fr.ralvitia.signature.client.ReponseClient;
import fr.ralvitia.signature.client.ReponseSignatureFichier;
import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.client.processor.SignaturePadesProc;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.chiffrement.ChiffrementProcessor;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.JaxbReponsesAnnonceUtil;
import fr.ralvitia.signature.commun.util.MapUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.commun.util.io.FileUtil;
import fr.ralvitia.signature.commun.util.io.HashUtil;
import fr.ralvitia.signature.gui.barreprogression.BarreDeProgression;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.processor.StandardChiffrementProcessor;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;
import fr.ralvitia.signature.util.AffichageUtil;
import fr.ralvitia.signature.util.MpeTransfertUtil;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonce;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType;
import fr.ralvitia.signature.xml.annonce.ReponsesAnnonce;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * All batch state lives in instance fields shared by the public methods. A batch starts with
 * initialiser, and the processing run of signerEtChiffrer or verifierPresenceSignature empties the
 * pending files when it ends.
 */
public class MpeChiffrementApplet extends AbstractInfosModuleValidationApplet {

    private static final String NOM_LOGGER = "MpeChiffrementApplet";

    /**
     * Name of the parameter read in init to choose the hash algorithm given to the XAdES
     * processor.
     */
    private static final String PARAM_TYPE_HASH = "typeHash";

    /**
     * Defaults to SHA1 when the parameter is absent or is not a constant name of
     * TypeAlgorithmHash. It is read only when initialiser builds the XAdES processor, so a change
     * after initialiser has no effect until the next initialiser call.
     */
    private TypeAlgorithmHash typeHash = TypeAlgorithmHash.SHA1;

    /**
     * In single-certificate mode this is built once in initialiserGui from certificatUniques. In
     * per-envelope mode signerEtChiffrer replaces it at the start of every envelope/lot group. It
     * is not reset by initialiser.
     */
    private ChiffrementProcessor chiffrementProcessor;

    /**
     * Built anew by each initialiser call with the validation module URL and typeHash.
     * initialiserGui dereferences it, so initialiser has to run before it.
     */
    private StandardSignatureXadesProcessor signatureXadesProcessor;

    /**
     * Only built by initialiser when PAdES signing of the commitment act is requested. It is used
     * only on the PAdES branch of signerFichierOuVerifierSignature.
     */
    private SignaturePadesProc signaturePadesProcessor;

    /**
     * When false, barreDeProgression is never created and null is passed in its place to the
     * signing step, which then skips every progress update.
     */
    private boolean afficherBarreProgression;

    /**
     * Defini si une signature doit s'effectuer sur MPE
     */
    private boolean signatureRequise;

    /**
     * Defini si la signature à utiliser pour l'acte d'engagement est une signature PADES
     */
    private boolean signaturePadesActeEngagement;

    /**
     * Defini si une verification unitaire de signature doit s'effectuer sur MPE
     */
    private boolean effectuerVerificationSignature;

    /**
     * Defini si le chiffrement doit s'effectuer sur MPE
     */
    private boolean chiffrementRequis;

    /**
     * Selects the certificate source for encryption: true means certificatUniques for every group,
     * false means certificatsParEnveloppe looked up by envelope type. ajouterCertificatUnique sets
     * it to true, and initialiser or a failed ajouterCertificat call sets it back to false.
     */
    private boolean certificatUniqueActif;

    /**
     * One certificate list shared by all envelopes in single-certificate mode. It is cleared by
     * initialiser and at the end of a successful signerEtChiffrer run.
     */
    private List<X509Certificate> certificatUniques = new ArrayList<X509Certificate>();

    /**
     * Url sur laquelle seront postés les blocs de fichiers
     */
    private String urlUpload;

    /**
     * Identifiant unique transmis avec chaque bloc envoyé.
     */
    private String uid;

    /**
     * Fichiers en attente, regroupés par couple type d'enveloppe / numéro de lot
     */
    private Map<String, List<AbstractFichier>> fichiersEnAttentes = new HashMap<String, List<AbstractFichier>>();

    /**
     * Les certificats stockés sont liés au type d'enveloppe
     */
    private Map<Integer, List<MpeCertificat>> certificatsParEnveloppe = new HashMap<Integer, List<MpeCertificat>>();

    /**
     * Created per signerEtChiffrer run only when afficherBarreProgression is true, and disposed in
     * that method's finally block.
     */
    private BarreDeProgression barreDeProgression;

    /**
     * Holds the last serialised announce response (ISO-8859-1). It is reset to null by initialiser
     * and stays null when a run neither encrypts nor uploads.
     */
    private String reponseAnnonceXML;

    /**
     * The JSON object is handed unchanged to the parent constructor.
     */
    public MpeChiffrementApplet(JSONObject json) {
        super(json);
    }

    @Override
    public void init() {
        // The parent runs first, so parameter lookup is set up before typeHash is read; the
        // JavaScript end-of-wait callback is then fired so the page stops waiting.
        super.init();
        setTypeHash(getParameterAvecMessage(PARAM_TYPE_HASH));
        appellerMethodeJavascript(methodeJavascriptFinAttente);
        LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", this.getClass());
    }
    /**
     * Validates the pending batch, builds the shared encryption processor in single-certificate
     * mode, then dispatches on the two signature flags. Parameter errors show a warning dialog,
     * execution errors show an error dialog, and both dump the logs and end the JVM with status 0.
     * Other throwables propagate to the caller.
     */
    @Override
    protected void initialiserGui() throws Throwable {

        try {
            LogManager.getInstance().afficherMessageInfo("--------------------- initialiserGui --------------------------", this.getClass());
            LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramétres", this.getClass());

            // An empty batch is refused here, before any dialog or certificate prompt.
            if (fichiersEnAttentes.isEmpty()) {
                throw new ParametrageException("Aucun fichier à vérifer/signer ou chiffrer n'est présent");
            }

            // In verification-only mode every entry must be a physical file, because a signature
            // can only be searched for next to a file on disk.
            if (!signatureRequise && effectuerVerificationSignature) {
                for (List<AbstractFichier> abstractFichiers : fichiersEnAttentes.values()) {
                    for (AbstractFichier abstractFichier : abstractFichiers) {
                        if (abstractFichier instanceof MpeHashFichier) {
                            throw new ParametrageException("En mode recherche/vérification de Signature, seul des fichiers physique peuvent être vérifier (aucun hash ne doit être paramétré)");
                        }
                    }
                }
            }

            // Every physical file must exist and be readable now, so a missing file stops the
            // batch before any signing or upload starts. Hash entries have no file and are
            // skipped.
            for (List<AbstractFichier> abstractFichiers : fichiersEnAttentes.values()) {
                for (AbstractFichier abstractFichier : abstractFichiers) {

                    if (abstractFichier instanceof MpeFichier) {
                        MpeFichier mpeFichier = (MpeFichier) abstractFichier;
                        boolean fichierPresent = mpeFichier.getFichier() != null && mpeFichier.getFichier().exists()
                                && mpeFichier.getFichier().canRead();
                        if (!fichierPresent) {
                            throw new ParametrageException("Le fichier [" + mpeFichier.getFichier().getPath()
                                    + "] est soit inexistant ou bien inaccessible en lecture");
                        }
                    }

                }
            }

            // Si un chiffrement est requis on vérifie la présence des certificats
            if (chiffrementRequis) {
                // Per-envelope mode: each envelope/lot group needs certificates registered for its
                // envelope type, or encryption of that group could not proceed.
                if (!certificatUniqueActif) {
                    if (certificatsParEnveloppe.isEmpty()) {
                        throw new ParametrageException(
                                "Aucune chaine de certification valide n'est présente pour la partie de chiffrement, de ce fait celui-ci ne pourra pas aboutir");
                    } else {
                        // Chaque enveloppe doit posséder une chaine de certification correspondante
                        for (String typeEnveloppeNumeroLot : fichiersEnAttentes.keySet()) {
                            // Only the first file of a group is inspected, since all entries of a
                            // group share its envelope type. A group list is never empty, because
                            // groups come into being only when a file is added to them.
                            AbstractFichier abstractFichier = fichiersEnAttentes.get(typeEnveloppeNumeroLot).get(0);
                            List<MpeCertificat> certificatsParTypeEnveloppeNumeroLot = certificatsParEnveloppe
                                    .get(abstractFichier.getTypeEnveloppe());
                            // Example: files added under envelope type 2 with certificates
                            // registered only for type 1 give a null lookup here, and the batch
                            // stops with the type and lot number in the message.
                            if (certificatsParTypeEnveloppeNumeroLot == null || certificatsParEnveloppe.isEmpty()) {
                                throw new ParametrageException(
                                        "Aucune chaine de certificat n'est présente pour le chiffrement des fichiers qui sont rattachés à l'enveloppe de type : ["
                                                + abstractFichier.getTypeEnveloppe() + "] et pour le numéro de lot ["
                                                + abstractFichier.getNumeroLot() + "]");
                            }
                        }
                    }
                } else {
                    // Single-certificate mode: one processor encrypting for all of
                    // certificatUniques serves every group, so signerEtChiffrer does not rebuild
                    // it.
                    if (certificatUniques.isEmpty()) {
                        throw new ParametrageException(
                                "Aucune chaine de certification unique valide n'est présente pour la partie de chiffrement, de ce fait celui-ci ne pourra pas aboutir");
                    } else {
                        // This processor is built only here, so single-certificate mode depends on
                        // initialiserGui running before signerEtChiffrer.
                        chiffrementProcessor = new StandardChiffrementProcessor(certificatUniques);
                    }
                }
            }

            // Passes the platform, organisation, item and business-context origin values held by
            // the parent to the XAdES processor before any signing or verification.
            signatureXadesProcessor.ajouterInformationsPourModuleValidation(originePlateforme, origineOrganisme, origineItem,
                    origineContexteMetier);

            // Signing without verification needs a key pair, so the certificate selection is
            // started and processing goes on in onSelection. Verification only checks the existing
            // signatures. When both flags are true, or both are false, signerEtChiffrer runs with
            // a null key pair: in the first case only verification runs, and in the second only
            // encryption and upload run, so the key pair is never used.
            if (signatureRequise && !effectuerVerificationSignature) {

                this.selectionnerCertificat();

            } else if (!signatureRequise && effectuerVerificationSignature) {

                if (!fichiersEnAttentes.isEmpty()) {
                    verifierPresenceSignature(fichiersEnAttentes);
                } else {
                    throw new ParametrageException("Dans le cadre de la vérification de la précence d'un signature il est " +
                            "nécessaire qu'au moins seul fichier soit paramétré. Pour rappel les hashs de fichiers ne peuvent être " +
                            "utilisé dans le cadre d'une détection automatique de signature.");
                }
            } else
                signerEtChiffrer(null);
        } catch (ParametrageException pe) {
            // Parameter problems are shown as warnings, because they come from the batch set-up
            // rather than from the processing itself.
            LogManager.getInstance().afficherMessageInfo(pe.getMessage(), getClass());
            JOptionPane.showMessageDialog(null, pe.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ALERTE"),
                    JOptionPane.WARNING_MESSAGE);
            lireLogs(getClass());
            System.exit(0);
        } catch (ExecutionException e) {
            // Execution failures, which include signing, transfer and verification errors, end the
            // process the same way but under an error title.
            LogManager.getInstance().afficherMessageInfo(e.getMessage(), getClass());
            JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"),
                    JOptionPane.ERROR_MESSAGE);
            lireLogs(getClass());
            System.exit(0);
        }
    }

    /**
     * Entry point for the key pair chosen by the user; it is passed straight to signerEtChiffrer,
     * which signs each mandatory file with it.
     */
    @Override
    protected void onSelection(final KeyPair keyPair) throws ExecutionException {

        LogManager.getInstance().afficherMessageInfo("onSelection : ", this.getClass());
        this.signerEtChiffrer(keyPair);
    }

    /**
     * Checks the existing signature of every physical file without signing anything, and sends the
     * per-file results to the JavaScript callback. The pending files are emptied and the
     * end-of-wait callback fires in every outcome, including failure.
     */
    private void verifierPresenceSignature(Map<String, List<AbstractFichier>> fichiers) throws SignatureExecutionException {
        try {
            ReponseClient reponse = new ReponseClient();
            List<ReponseSignatureFichier> reponseSignatureFichiers = new ArrayList<ReponseSignatureFichier>();
            ReponseSignatureFichier reponseSignatureFichier;
            for (List<AbstractFichier> abstractFichiers : fichiers.values()) {
                for (AbstractFichier abstractFichier : abstractFichiers) {
                    if (abstractFichier instanceof MpeFichier) {
                        MpeFichier mpeFichier = (MpeFichier)abstractFichier;
                        // When no signature XML path was given, the latest signature file next to
                        // the document is searched for instead.
                        boolean rechercherSignature = mpeFichier.getFichierSignatureXml() == null;
                        // The response flag is false, so an invalid or missing signature is
                        // reported in the result instead of aborting the loop over the other
                        // files.
                        reponseSignatureFichier = (ReponseSignatureFichier)signerFichierOuVerifierSignature(mpeFichier,
                                true,
                                null,
                                signaturePadesActeEngagement,
                                true,
                                rechercherSignature,
                                null,
                                false);
                        reponseSignatureFichiers.add(reponseSignatureFichier);
                    }
                }
            }
            // With no physical file in the batch the file list is left unset in the response
            // instead of being set to an empty list.
            if (!reponseSignatureFichiers.isEmpty()) {
                reponse.setFichiers(reponseSignatureFichiers);
            }

            // Results go through appellerSrv, together with the callback name and the token
            // parameter so the receiving side can route and authenticate the call.
            if (methodeJavascriptRenvoiResultat != null) {
                final String reponseJson = creerReponseJson(reponse);
                LogManager.getInstance().afficherMessageInfo("Retour Json : " + reponseJson, this.getClass());
                JSONObject jsonObject = new JSONObject(reponseJson);
                jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascriptRenvoiResultat);
                jsonObject.put("token", getParameterAvecMessage("token"));
                appellerSrv(true, jsonObject);
            } else {
                LogManager
                        .getInstance()
                        .afficherMessageWarning(
                                "Aucun renvoi de données car la méthode javascript de retour n'a pas été définie",
                                this.getClass());
            }

        } catch (SignatureExecutionException e) {
            // Signature errors pass through unchanged; any other exception is logged and wrapped
            // so callers only have to handle SignatureExecutionException.
            throw e;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageWarning(
                    "Une Erreur est servenue lors de la verification de la Presence de la Signature : " + e.getMessage(),
                    this.getClass());
            throw new SignatureExecutionException(
                    "Une Erreur est servenue lors de la verification de la Presence de la Signature : " + e.getMessage(), e);
        } finally {
            // Only the files are cleared here; registered certificates stay in place until the
            // next initialiser call.
            fichiersEnAttentes.clear();
            appellerMethodeJavascript(methodeJavascriptFinAttente);
        }
    }
    
    /**
     * Processes every envelope/lot group in turn: optional signing or verification of each entry,
     * then, when encryption or upload applies, splitting into 4 MiB blocks that are encrypted or
     * base64-encoded, sent, and recorded in the announce response. The XML and signature results
     * are then sent to the JavaScript callback. A null key pair is fine whenever signing is not
     * requested or verification is.
     */
    private void signerEtChiffrer(KeyPair keyPairSignature) throws ExecutionException {

        try {

            // File results and hash results are kept apart, because the client response exposes
            // them as two separate lists.
            List<ReponseSignatureFichier> reponseSignatureFichiers = new ArrayList<ReponseSignatureFichier>();
            List<ReponseSignatureHash> reponseSignatureHashs = new ArrayList<ReponseSignatureHash>();

            // initialiser turns a blank URL into null, so a non-null URL means each block is
            // posted to the server.
            boolean uploadRequis = urlUpload != null;

            if (!fichiersEnAttentes.isEmpty()) {

            	ReponseAnnonce reponseAnnonce = null;

                // The total over all groups sizes the progress bar and numbers the files in
                // messages, for example "Fichier 3/7".
                int nombreTotalFichiers = 0;
                // On calcule le nombre de fichiers afin de l'initialiser au niveau de la barre de progression
                for (List<AbstractFichier> fichiers : fichiersEnAttentes.values()) {
                    nombreTotalFichiers += fichiers.size();
                }

                LogManager.getInstance().afficherMessageInfo(
                        nombreTotalFichiers + " fichiers vont être traités pour la partie signature / chiffrement", this.getClass());

                if (afficherBarreProgression) {
                    barreDeProgression = new BarreDeProgression("Barre de progression", nombreTotalFichiers);
                }

                // One-based counter that runs on across groups rather than restarting in each
                // group.
                int indexFichier = 1;
                for (String typeEnveloppeNumeroLot : fichiersEnAttentes.keySet()) {
                    
                    // In per-envelope mode the processor is rebuilt for each group from the
                    // certificates of that group's envelope type. In single-certificate mode the
                    // processor built in initialiserGui is reused.
                    if (chiffrementRequis) {

                        if (!certificatUniqueActif) {

                            LogManager.getInstance().afficherMessageInfo(
                                    "Le chiffrement s'effectuera en mode une liste de certificats pour l'ensemble des enveloppes et lots", this.getClass());

                            // The group's first entry gives the envelope type, which
                            // initialiserGui has already checked has certificates.
                            AbstractFichier abstractFichier = fichiersEnAttentes.get(typeEnveloppeNumeroLot).get(0);
                        	List<X509Certificate> certificats = recupererCertificatsPourChiffrement(abstractFichier
                        			.getTypeEnveloppe());
                        	chiffrementProcessor = new StandardChiffrementProcessor(certificats);

                        } else {

                            LogManager.getInstance().afficherMessageInfo(
                                    "Le chiffrement s'effectuera en mode une liste de certificats par ensemble d'enveloppes et lots",
                                    this.getClass());

                        }

                    } else {

                        LogManager.getInstance().afficherMessageInfo("Aucun chiffrement s'effectuera car celui-ci est désactivé",
                                this.getClass());

                    }

                    // Reset per group, so each envelope/lot group gets exactly one Enveloppe
                    // element, created lazily on its first file.
                    ReponseAnnonceType.Enveloppes.Enveloppe enveloppe = null;
                    for (AbstractFichier abstractFichier : fichiersEnAttentes.get(typeEnveloppeNumeroLot)) {
                    	
                        MpeFichier mpeFichier = null;
                        MpeHashFichier mpeHashFichier = null;
                        // Hash entries have no mandatory flag and are treated as mandatory, so a
                        // hash is always signed when signing is on.
                        boolean signatureObligatoire = true;
                        
                        boolean estFichier = (abstractFichier instanceof MpeFichier);
                        
                        if (estFichier) {
                        	
                            mpeFichier = (MpeFichier) abstractFichier;
                            signatureObligatoire = mpeFichier.isSignatureObligatoire();
                            
                        } else {
                        	
                        	mpeHashFichier = (MpeHashFichier) abstractFichier;
                        	
                        }

                        // Picks the matching overload: files show their name and disk size, hashes
                        // show their name and the length of the hash text.
                        String messageTraitementFichier = estFichier ? 
                        		getMessageBarreProgressionFichier(mpeFichier, indexFichier, nombreTotalFichiers) : 
                        			getMessageBarreProgressionFichier(mpeHashFichier, indexFichier, nombreTotalFichiers);

                        LogManager.getInstance().afficherMessageInfo("Traitement : " + messageTraitementFichier,
                                this.getClass());

                        // A hash entry is sent as a single block, while a file's count is computed
                        // by JaxbReponsesAnnonceUtil. This count is given to the progress bar and
                        // to the file record, while the block loop below derives its number of
                        // passes from the size.
                        int nombreBlocs = estFichier ? JaxbReponsesAnnonceUtil.getNombreDeBlocChiffrement(mpeFichier.getFichier()) : 1;
                        if (afficherBarreProgression) {
                            barreDeProgression.setMessageProgressionTraitementFichier(messageTraitementFichier);
                            // The flags tell the progress bar which steps this file will go
                            // through: encryption, upload, PAdES, signature, and how many blocks.
                            barreDeProgression.initialiserFichier(chiffrementRequis, false, uploadRequis,
                                    signaturePadesActeEngagement, signatureRequise, nombreBlocs);
                        }

                        LogManager.getInstance().afficherMessageInfo("  -- signatureRequise : " + signatureRequise, this.getClass());
                        // Signature du fichier 
                        
                        if (signatureRequise) {
                        	
                        	AbstractReponseSignature reponseSignature = null;
                        	// A file marked as not needing a signature is not signed or verified;
                        	// it is still reported, with no certificate information, so the caller
                        	// gets one result per file.
                        	if(signatureObligatoire) {
                        		reponseSignature = signerFichierOuVerifierSignature(abstractFichier,
                        				estFichier,
                        				keyPairSignature,
                        				signaturePadesActeEngagement,
                        				effectuerVerificationSignature,
                        				false,
                        				afficherBarreProgression ? barreDeProgression : null,
                        				true);
                        	} else {
                        		// Only physical files can reach this branch, because hash entries
                        		// are always mandatory, so mpeFichier is non-null here.
                        		reponseSignature = creerReponseSignatureFichier(mpeFichier, null);
                        	}

                        	// The cast is safe, because signerFichierOuVerifierSignature builds a
                        	// file response for files and a hash response for hashes.
                        	if (estFichier) {
                        		reponseSignatureFichiers.add((ReponseSignatureFichier)reponseSignature);
                        	} else {
                        		reponseSignatureHashs.add((ReponseSignatureHash)reponseSignature);
                        	}

                        }

                        // Blocks are produced when there is a processor or an upload URL.
                        // Otherwise the entry is only signed and counted, and no announce XML is
                        // generated.
                        if (chiffrementProcessor != null || uploadRequis) {

                            // One announce response is shared by all groups of the run and is
                            // created on the first entry that needs it.
                            if(reponseAnnonce == null){
                            	reponseAnnonce = JaxbReponsesAnnonceUtil.creerReponseAnnonce();
                            }
                            // The envelope is added to the response only once per group; later
                            // entries of the same group reuse it. The fixed string argument is
                            // passed through as is.
                            if (enveloppe == null) {
                                enveloppe = JaxbReponsesAnnonceUtil.creerEnveloppe(abstractFichier.getTypeEnveloppe(),
                                		abstractFichier.getNumeroLot(),
                                        true,
                                        chiffrementRequis,
                                        "ATR");
                                reponseAnnonce.getEnveloppes().getEnveloppe().add(enveloppe);
                            }

                            // For a hash entry the "size" is the length of the hash text, and that
                            // text itself is the single block's content.
                            long tailleFichier = estFichier ? mpeFichier.getFichier().length() : mpeHashFichier.getHashFichier().length();

                            // Chiffrement et upload

                            // Taille d'un bloc de chiffrement (la taille peut être différente sur la dernière itération de la boucle)
                            int tailleBlocChiffrementMax = 1024 * 1024 * 4;
                            // Holds the real size of the current block, 4 MiB except possibly for
                            // the last one.
                            int tailleBlocChiffrement = 0;

                            ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichier = null;
                            String signatureXMLEnBase64 = null;
                            String nomFichierSignatureXML = null;
                            String hashFichier = null;
                            String nomFichier = null;
                            
                            try {
                            	// The SHA-1 of the whole file, in hexadecimal, goes into the file
                            	// record. A hash entry reports the upper-cased hash it was
                            	// registered with.
                            	hashFichier = estFichier ? HashUtil.genererHashSha1Hexadecimal(mpeFichier.getFichier()) : mpeHashFichier.getHashFichier();
                            } catch (IOException e) {
                            	throw new ExecutionException("Un problème est survenu au cours de la génération du hash du fichier : " + nomFichier, e);
                            }
                            
                            // A signature XML path that was given but whose file is now gone stops
                            // the run, because the announce record would otherwise lack the
                            // declared signature.
                            if(estFichier){
                            	if (mpeFichier.getFichierSignatureXml() != null) {
                            		// The existing XML signature is embedded in the record as
                            		// base64, with its file name.
                            		if(mpeFichier.getFichierSignatureXml().exists()){
                            			try {
                            				signatureXMLEnBase64 = Base64.encodeFromFile(mpeFichier.getFichierSignatureXml().getPath());
                            				nomFichierSignatureXML = mpeFichier.getFichierSignatureXml().getName();
                            			} catch (IOException e) {
                            				throw new ExecutionException("Un problème est survenu au cours de l'encodage en base 64 du fichier de signature : "
                            						+ mpeFichier.getFichierSignatureXml().getName(), e);
                            			}
                            		} else {
                            			throw new ExecutionException("Le fichier de signature " + mpeFichier.getFichierSignatureXml().getName()
                            					+ " a été supprimé ou n'existe pas");
                            		}
                            	}
                            	// The record uses the bare file name, without its directory.
                            	nomFichier = mpeFichier.getFichier().getName();
                            }else{
                            	signatureXMLEnBase64 = mpeHashFichier.getContenuSignatureXml(); // doit être encodé en base 64
                            	nomFichier = mpeHashFichier.getNomFichier();
                            }

                            // The last two flags mark a hash entry and give the precomputed block
                            // count; the size is narrowed to int.
                            fichier = JaxbReponsesAnnonceUtil.creerFichier(nomFichier,
                                    abstractFichier.getTypeFichier(),
                                    abstractFichier.getOrigineFichier(),
                                    abstractFichier.getIndex(),
                                    Long.valueOf(tailleFichier).intValue(),
                                    hashFichier,
                                    signatureXMLEnBase64,
                                    nomFichierSignatureXML,
                                    chiffrementRequis,
                                    !estFichier,
                                    nombreBlocs);
                            // The record is attached before its blocks are processed, and each
                            // block is then appended to its block list.
                            enveloppe.getFichier().add(fichier);
                            // Blocks are 4 MiB (4,194,304 bytes) each. For a 10,485,760-byte file,
                            // i runs 0, 1 and 2: two full blocks and a last one of 2,097,152
                            // bytes. An empty file gets no block. The long casts keep i × 4 MiB
                            // from overflowing int once i reaches 512, which is 2 GiB.
                            for (int i = 0; (long) i * tailleBlocChiffrementMax < tailleFichier; i++) {

                            	String messageAvancementTraitementBloc = "Bloc " + (i + 1) + "/" + nombreBlocs + " - ";
                                
                                if (afficherBarreProgression) {
                                    barreDeProgression
                                            .setMessageProgressionGlobale(messageAvancementTraitementBloc + I18nUtil.get("CHIFFREMENT_EN_COURS"));
                                }
                                // Bloc complet, sinon dernier bloc partiel
                                if ((((long) i * tailleBlocChiffrementMax) + tailleBlocChiffrementMax) <= tailleFichier) {
                                    // A block that ends at or before the end of the file is full.
                                    // Otherwise it takes what remains, e.g. 10,485,760 − 8,388,608
                                    // = 2,097,152 bytes for the third block above.
                                    tailleBlocChiffrement = tailleBlocChiffrementMax;
                                } else {
                                    tailleBlocChiffrement = (int) (tailleFichier - (long) i * tailleBlocChiffrementMax);
                                }

                                byte[] contenuBloc = null;
                                
                                try {
                                	// Files are read at offset i × 4 MiB for the block length. A
                                	// hash entry's block is the bytes of the hash text.
                                	contenuBloc = estFichier ? 
                                			FileUtil.lire(mpeFichier.getFichier(), (long) i * tailleBlocChiffrementMax, tailleBlocChiffrement) : 
                                				mpeHashFichier.getHashFichier().getBytes();
                                } catch(IOException e){
                                	throw new ExecutionException("Un problème est survenu au cours de l'opération d'extraction du bloc numéro "
                                			+ i + " du fichier " + nomFichier, e);
                                }
                                
                                String enveloppeXMLEnBase64 = null;
                                String contenuBlocChiffrement = null;

                                // With encryption on, the encrypted bytes are base64-encoded.
                                // Without it, the plain block is base64-encoded, and that text is
                                // what gets uploaded and measured.
                                if (chiffrementRequis) {
                                	byte[] contenuBlocChiffre = chiffrementProcessor.chiffrer(contenuBloc);
                                	enveloppeXMLEnBase64 = Base64.encodeBytes(contenuBlocChiffre);
                                }else{
                                	contenuBlocChiffrement = Base64.encodeBytes(contenuBloc);
                                }
                                
                                // The progress bar advances twice per block, once after encryption
                                // and once after transfer.
                                if (afficherBarreProgression) {
                                    barreDeProgression.incrementerProgressionGlobale();
                                    barreDeProgression
                                            .setMessageProgressionGlobale(messageAvancementTraitementBloc+ I18nUtil.get("TRANSFERT_EN_COURS"));
                                }
                                
                                if (urlUpload != null) {
                                	
                                	// Server-side block numbers start at 1, matching the index
                                	// written into the block record below.
                                	int indexBlocChiffrement = (i + 1);
                                	String resultatUpload = null;
                                	
                                	String contenu = chiffrementRequis ? enveloppeXMLEnBase64 : contenuBlocChiffrement;
                                	
                                	if(estFichier){
                                		resultatUpload = MpeTransfertUtil.envoyerBlocChiffre(urlUpload,
                                				uid,
                                				mpeFichier,
                                				indexBlocChiffrement,
                                				contenu);
                                	}else{
                                		resultatUpload = MpeTransfertUtil.envoyerBlocChiffre(urlUpload,
                                				uid,
                                				mpeHashFichier,
                                				indexBlocChiffrement,
                                				contenu);
                                	}
                                	
                                    // Anything other than the exact reply "OK", including an empty
                                    // reply, aborts the whole run with a transfer error.
                                    if (Util.estVide(resultatUpload) || !"OK".equals(resultatUpload)) {
                                    	
                                        throw new TransfertExecutionException("Erreur lors de l'envoi à l'url [" + urlUpload
                                                + "] du contenu du bloc numéro [" + indexBlocChiffrement
                                                + "]. L'upload du bloc n'a pas été validé par le serveur.");
                                    }

                                } else {

                                    LogManager.getInstance().afficherMessageWarning(
                                            "Aucune url d'upload paramètrée pour l'envoi des blocs de chiffrement...",
                                            this.getClass());

                                }
                               
                                // The second step of the block is counted even when no upload URL
                                // is set, so the bar still reaches its end.
                                if (afficherBarreProgression) {
                                    barreDeProgression.incrementerProgressionGlobale();
                                }

                                // The size after processing is the length of the base64 text
                                // actually sent, not the raw encrypted byte count.
                                int tailleApresChiffrement = chiffrementRequis ? enveloppeXMLEnBase64.length() : contenuBlocChiffrement.length();
                                // The block hash is taken on the plain bytes before encryption, so
                                // it describes the original content.
                                String hashSha1BlocChiffrement = HashUtil.genererHashSha1Hexadecimal(contenuBloc);

                                // The block record stores the encryption flag, the plain hash, the
                                // sizes before and after, and the one-based block number.
                                ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement = JaxbReponsesAnnonceUtil.creerBlocChiffrement(chiffrementRequis,
                                        hashSha1BlocChiffrement,
                                        tailleBlocChiffrement,
                                        tailleApresChiffrement,
                                        (i + 1));

                                fichier.getBlocsChiffrement().getBlocChiffrement().add(blocChiffrement);
                            }
                        }

                        // Advances the per-file progress whether or not the entry was signed or
                        // encrypted.
                        if (afficherBarreProgression) {
                            barreDeProgression.incrementerProgressionTraitementFichier();
                        }

                        indexFichier++;
                    }
                }

                // Si le chiffrement est stoppé, on ne génère pas de fichier XML de réponse annonce.

                if (chiffrementProcessor != null || uploadRequis) {

                	   // The JAXB context is the package of ReponsesAnnonce, and the XML is
                	   // written in ISO-8859-1.
                	   String context = ReponsesAnnonce.class.getPackage().getName();
                       this.reponseAnnonceXML = JAXBService.instance().getAsString(reponseAnnonce, context, "ISO-8859-1");

                } else {

                    LogManager.getInstance().afficherMessageWarning(
                            "Aucun fichier XML de reponse annonce généré car le chiffrement est désactivé", this.getClass());

                }

                // Renvoi du résultat une fois le traitement terminé

                if (methodeJavascriptRenvoiResultat != null) {
                    String reponseAnnonceXMLEnBase64 = null;
                    try {
                        // The bytes are taken in the same ISO-8859-1 charset used for the
                        // serialisation, so the base64 text matches the XML as written. A failure
                        // here leaves the field null instead of aborting.
                        reponseAnnonceXMLEnBase64 = this.reponseAnnonceXML != null ? Base64.encodeBytes(this.reponseAnnonceXML.getBytes("ISO-8859-1")) : null;
                    } catch (UnsupportedEncodingException e) {
                        LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, this.getClass());
                    }
                    // File and hash lists are only set in the response when they are non-empty.
                    ReponseClient reponse = creerReponse(reponseAnnonceXMLEnBase64, reponseSignatureFichiers, reponseSignatureHashs);

                    final String reponseJson = creerReponseJson(reponse);
                    try {
                        JSONObject jsonObject = new JSONObject(reponseJson);
                        LogManager.getInstance().afficherMessageInfo(
                                "-------------------   appel methodeJavascriptRenvoiResultat : ---------------------  : " + methodeJavascriptRenvoiResultat,
                                this.getClass());
                        jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascriptRenvoiResultat);
                        jsonObject.put("token", getParameterAvecMessage("token"));
                        // Errors while building or sending the JSON are logged but not rethrown,
                        // so the pending state is still cleared afterwards.
                        appelerServeurNodeJs(jsonObject);
                    } catch (Exception e) {
                        LogManager.getInstance().afficherMessageErreur(
                                " Une erreur est survenue lors de la creation du json ou de son envoi au serveur NodeJs" + e.getMessage(),
                                this.getClass());
                    }
                } else {
                    LogManager
                            .getInstance()
                            .afficherMessageWarning(
                                    "Aucun renvoi de données car la méthode javascript de retour n'a pas été définie",
                                    this.getClass());
                }

                // On vide les fichiers et certificats en attente
                fichiersEnAttentes.clear();
                // Clearing certificates too means the next batch has to register its certificates
                // again after initialiser.
                certificatsParEnveloppe.clear();
                certificatUniques.clear();
            } else {
                LogManager.getInstance().afficherMessageWarning("Aucun fichier n'est présent pour la partie signature / chiffrement",
                        this.getClass());
            }

        } catch (Exception e) {
            LogManager.getInstance().afficherMessageWarning("Erreur : " + e.getMessage(), this.getClass());
            // An ExecutionException, subclasses included, is rethrown as is; any other exception
            // is wrapped with its message.
            throw e instanceof ExecutionException ? (ExecutionException) e : new ExecutionException(e.getMessage(), e);
        } finally {
            // The bar is disposed whatever the outcome, so no progress window is left open after
            // an error.
            if (afficherBarreProgression) {
                barreDeProgression.dispose();
            }
            // The end-of-wait callback fires after success or failure alike, so the page is never
            // left waiting.
            appellerMethodeJavascript(methodeJavascriptFinAttente);
        }
    }

    /**
     * Vérifie la signature déjà présente d'un fichier : sa dernière signature XAdES posée à côté
     * de lui, ou ses signatures PAdES quand la vérification PAdES est demandée à
     * {@link #initialiser}. Une signature XAdES invalide lève une SignatureExecutionException.
     */
    public ReponseSignatureFichier verifierSignatureFichier(File fichier, String identifiant, String typeFichier, int index)
            throws SignatureExecutionException, CertificateEncodingException, TransfertExecutionException, SignatureException, IOException {
        // The file is placed under envelope 0, lot 0, with no origin and no declared signature
        // XML. Because no XML path is declared, a missing signature is reported as unsigned
        // instead of raising an exception.
        MpeFichier mpeFichier = new MpeFichier(0, 0, index, identifiant, typeFichier, null, fichier, null, true);
        return (ReponseSignatureFichier) signerFichierOuVerifierSignature(mpeFichier, true, null, signaturePadesActeEngagement,
                true, true, null, true);
    }

    /**
     * Runs in two exclusive phases chosen by effectuerVerificationSignature. When true, the
     * existing signature is checked: PAdES signatures inside the PDF, or a XAdES XML next to the
     * file, or the base64 XML of a hash. When false, the entry is signed in PAdES or XAdES with
     * the key pair. In both cases the outcome is recorded on the entry and turned into a file or
     * hash response. isEnvoieReponse decides whether an invalid or declared-but-missing XAdES
     * signature aborts the call.
     */
    private AbstractReponseSignature signerFichierOuVerifierSignature(AbstractFichier abstractFichier,
            boolean estFichier,
            KeyPair keyPairSignature,
            boolean signaturePadesActeEngagement,
            boolean effectuerVerificationSignature,
            boolean rechercherSignature,
            BarreDeProgression barreDeProgression, boolean isEnvoieReponse) throws SignatureExecutionException, CertificateEncodingException,
            TransfertExecutionException, SignatureException, IOException{
        MpeFichier mpeFichier = null;
        MpeHashFichier mpeHashFichier = null;
        InfosComplementairesCertificat resultatVerificationSignature = null;
        List<InfosComplementairesCertificat> infosComplementairesCertificats = new ArrayList<InfosComplementairesCertificat>();

        if (estFichier) {

            mpeFichier = (MpeFichier) abstractFichier;

            // Verification never signs, so the key pair may be null on this path.
            if (effectuerVerificationSignature) {

                try {

                    // In PAdES mode the signatures are read from the document itself, and the
                    // resulting list feeds the multi-signature file response.
                    if (signaturePadesActeEngagement) {
                        infosComplementairesCertificats = SignaturePadesProc.verifier(mpeFichier.getFichier());
                    } else {

                        LogManager.getInstance().afficherMessageInfo(
                                "Vérification de signature : Recherche du fichier de Signature XML associé au fichier ["
                                        + mpeFichier.getFichier().getName() + "]", this.getClass());
                        LogManager.getInstance().afficherMessageInfo(
                                "Vérification de signature : Recherche du fichier de Signature XML associé au fichier ["
                                        + mpeFichier.getFichier().getName() + "]", this.getClass());
                        // A path declared beforehand is used directly unless a search is
                        // requested.
                        File dernierFichierSignatureXML = mpeFichier.getFichierSignatureXml();
                        // Records whether a signature was declared before any search, so that a
                        // missing file counts as an error only when a signature was expected.
                        final boolean isFichierSignatureExist = dernierFichierSignatureXML != null;
                        // The search result replaces the declared path on the entry, so later
                        // steps and the response see the signature file that was found.
                        if (rechercherSignature) {
                            dernierFichierSignatureXML = FileUtil.getDernierFichierSignatureXML(mpeFichier.getFichier().getAbsolutePath());
                            mpeFichier.setFichierSignatureXml(dernierFichierSignatureXML);
                        }
                        // Example: a declared XML that was deleted does not exist here; with
                        // isEnvoieReponse true that ends in the "n'existe pas" exception below.
                        if (dernierFichierSignatureXML != null && dernierFichierSignatureXML.exists()) {
                            LogManager.getInstance().afficherMessageInfo(
                                    "La signature étant déjà présente, on vérifie l'intégrité du fichier associé : "
                                            + mpeFichier.getFichier().getName(), this.getClass());

                            // Lecture du fichier de signature
                            String contenuFichierSignature = FileUtils.readFileToString(mpeFichier.getFichierSignatureXml(), "UTF-8");

                            // The XML is read as UTF-8 and checked against the document content.
                            resultatVerificationSignature = signatureXadesProcessor.verifierConformite(mpeFichier.getFichier(),
                                    contenuFichierSignature,
                                    true);

                            // Only callers that report results abort on an invalid signature;
                            // verifierPresenceSignature passes false and reports the invalid
                            // result instead.
                            if(isEnvoieReponse && !resultatVerificationSignature.getSignatureValide()){
                                throw new SignatureExecutionException("La signature du fichier  : " + mpeFichier.getFichier().getName()+ " n'est pas valide.");
                            }

                            LogManager.getInstance().afficherMessageInfo(
                                    "Résultat de la vérification de la signature : " + resultatVerificationSignature.getSignatureValide(),
                                    this.getClass());

                        } else {
                            LogManager.getInstance().afficherMessageWarning(
                                    "Aucun fichier de signature étant déjà présent pour le fichier ["
                                            + mpeFichier.getFichier().getName() + "]", this.getClass());
                            // With no signature declared and none found, the file is only logged
                            // as unsigned, even when a response is sent.
                            if(isEnvoieReponse && isFichierSignatureExist){
                                throw new SignatureExecutionException("La signature du fichier  : " + mpeFichier.getFichier().getName()+ " n'existe pas.");
                            }
                        }

                    }

                } catch (IOException | SignatureException e) {

                    // En PAdES, ou si la recherche de la signature XML a échoué, la signature lue est celle de la pièce elle-même
                    File fichierSignature = mpeFichier.getFichierSignatureXml() != null ? mpeFichier.getFichierSignatureXml() : mpeFichier.getFichier();
                    // Read and signature errors are both turned into a SignatureExecutionException
                    // naming the file that was being read.
                    throw new SignatureExecutionException("Impossible de lire le fichier de signature : " + fichierSignature.getPath(), e);

                }

            } else {

                LogManager.getInstance().afficherMessageInfo(
                        "Vérification de signature du fichier [" + mpeFichier.getFichier().getName() + "] non demandée", this.getClass());

            }

        } else {

            mpeHashFichier = (MpeHashFichier) abstractFichier;

            // A hash entry can only be verified from the base64 XML registered with it. When the
            // hash or the signature text is empty, nothing is verified and no certificate info
            // results.
            if (effectuerVerificationSignature) {

                LogManager.getInstance().afficherMessageInfo(
                        "Vérification de signature :  hash à vérifier : " + mpeHashFichier.getHashFichier(), this.getClass());

                if (!Util.estVide(mpeHashFichier.getHashFichier()) && !Util.estVide(mpeHashFichier.getContenuSignatureXml())) {

                	byte[] contenuFichierSignatureXML;
                	try {
                	    // The stored signature is base64 and is decoded before the check;
                	    // undecodable text aborts with the hash in the message.
                	    contenuFichierSignatureXML = Base64.decode(mpeHashFichier.getContenuSignatureXml());
                	} catch (IOException e) {
                		throw new SignatureExecutionException(
                                "Impossible de lire le contenu base64 de la signature du hash [" + mpeHashFichier.getHashFichier() + "]", e);
                	}

                    // The signature is checked against the bytes of the hash text, which
                    // ajouterHashFichier stored upper-cased.
                    resultatVerificationSignature = signatureXadesProcessor.verifierConformite(mpeHashFichier.getHashFichier().getBytes(),
                            new String(contenuFichierSignatureXML),
                            true);

                    LogManager.getInstance().afficherMessageInfo(
                            "Résultation de la vérification de la signature : " + resultatVerificationSignature, this.getClass());

                } else {

                	LogManager.getInstance().afficherMessageWarning(
                            "Aucune signature est présente pour le hash [" + mpeHashFichier.getHashFichier()
                            + "]", MpeChiffrementApplet.this.getClass());

                }

            } else {

                LogManager.getInstance().afficherMessageInfo(
                        "Vérification de signature du hash [" + mpeHashFichier.getHashFichier() + "] de fichier non demandée",
                        this.getClass());

            }

        }

        // Signing phase, reached only when verification was not requested.
        if (!effectuerVerificationSignature) {

            // Un hash n'a pas d'extension : il est signé en Xades
            String extensionFichier = estFichier ? mpeFichier.getFichier()
                    .getName()
                    .substring(mpeFichier.getFichier().getName().lastIndexOf(".") + 1) : null;
            // Example: "acte.PDF" gives "PDF" and matches ignoring case. A name without a dot
            // gives the whole name as its extension, since lastIndexOf returns −1. PAdES is used
            // only for PDF files when the PAdES flag is on; all other entries fall through to
            // XAdES.
            if (signaturePadesActeEngagement && "pdf".equalsIgnoreCase(extensionFichier)) {

                if (barreDeProgression != null) {

                    barreDeProgression.setMessageProgressionGlobale(I18nUtil.get("SIGNATURE_PADES_EN_COURS"));

                }

                // The certificates already in the PDF are read first, so single-signer mode can
                // avoid adding a second signature by the same certificate.
                List<X509Certificate> certificats = SignaturePadesProc.extraireCertificats(mpeFichier.getFichier());
                String signataireUnique = getParameterAvecMessage("signataireUnique");
                // The signataireUnique parameter must equal "true" exactly, case included, to
                // enable the check.
                if (signataireUnique.equals("true")) {

                    // When the chosen certificate has already signed the PDF, signing is skipped,
                    // but the signatures are still verified and reported.
                    if (!certificats.contains(keyPairSignature.getCertificate())) {

                        signaturePadesProcessor.signerEnPades(keyPairSignature, mpeFichier);

                    }

                } else {

                    signaturePadesProcessor.signerEnPades(keyPairSignature, mpeFichier);

                }

                // After signing, the PDF's signatures are verified again, so the response reflects
                // what the document now holds.
                infosComplementairesCertificats = SignaturePadesProc.verifier(mpeFichier.getFichier());

                if (barreDeProgression != null) {

                    barreDeProgression.incrementerProgressionGlobale();

                }

            } else {

                InfosComplementairesCertificat resultatSignature = null;
                if (barreDeProgression != null) {

                    barreDeProgression.setMessageProgressionGlobale(I18nUtil.get("SIGNATURE_XADES_EN_COURS"));

                }

                // Only mandatory files are signed in XAdES. A non-mandatory file reaching this
                // point leaves resultatSignature null and ends in the exception below;
                // signerEtChiffrer therefore calls this only for mandatory files.
                if (estFichier && mpeFichier.isSignatureObligatoire()) {

                    LogManager.getInstance().afficherMessageInfo(
                            "Génération du fichier de Signature XML associé au fichier : " + mpeFichier.getFichier().getName(),
                            this.getClass());
                    // The previous signature reference is dropped before signing, so the entry
                    // then refers to the newly produced signature XML.
                    mpeFichier.setFichierSignatureXml(null);
                    resultatSignature = signatureXadesProcessor.signerEnXades(keyPairSignature, mpeFichier);

                } else if (!estFichier) {

                    LogManager.getInstance().afficherMessageInfo(
                            "Génération du fichier de Signature XML associé au fichier (hash) : " + mpeHashFichier.getNomFichier(),
                            this.getClass());
                    // A hash is signed directly from its entry, with no file on disk.
                    resultatSignature = signatureXadesProcessor.signerEnXades(keyPairSignature, mpeHashFichier);

                }

                if (barreDeProgression != null) {
                    barreDeProgression.incrementerProgressionGlobale();
                }

                // The signing processor returns null when the signature it produced does not
                // verify, which is turned into a SignatureExecutionException.
                if (resultatSignature == null) {
                    throw new SignatureExecutionException("La vérification de la signature Xades généré avec le certificat client n'est pas conforme");
                } else {
                    resultatVerificationSignature = resultatSignature;
                }

            }
        }
        // The entry is marked verified only when a single-signature result exists. PAdES runs fill
        // the list instead, so they leave this false.
        abstractFichier.setSignatureVerifiee(resultatVerificationSignature != null);
        InfosCertificat infosCertificat = null;

        if (resultatVerificationSignature != null) {
            infosCertificat = new InfosCertificat(resultatVerificationSignature);
        }

        AbstractReponseSignature reponseSignature;
        // In PAdES mode file responses carry the list of signatures. Otherwise they carry the
        // single certificate info, which is null when nothing was checked or signed.
        if (estFichier) {
            if (signaturePadesActeEngagement) {
                reponseSignature = creerReponseSignaturesFichier(mpeFichier, infosComplementairesCertificats);
            } else {
                reponseSignature = creerReponseSignatureFichier(mpeFichier, infosCertificat);
            }
        } else {
            reponseSignature = creerReponseSignatureHash(mpeHashFichier, infosCertificat);
        }
        return reponseSignature;
    }

    /**
     * Serialises the whole client response through JSONObject with the flag set, and returns its
     * text.
     */
    private String creerReponseJson(ReponseClient reponse) {
        return new JSONObject(reponse, true).toString();
    }

    /**
     * Same conversion as creerReponseJson, for a single file result.
     */
    private String creerReponseSignatureFichierJson(ReponseSignatureFichier reponse) {
        JSONObject jsonObject = new JSONObject(reponse, true);
        final String reponseJson = jsonObject.toString();

        return reponseJson;
    }

    /**
     * Lists are set only when non-empty. The XML argument may be null when the run neither
     * encrypted nor uploaded.
     */
    private ReponseClient creerReponse(String reponseAnnonceXML,
            List<ReponseSignatureFichier> fichiers,
            List<ReponseSignatureHash> hashs) {
        ReponseClient reponse = new ReponseClient();
        reponse.setContenuReponseAnnonceXML(reponseAnnonceXML);
        if (fichiers != null && !fichiers.isEmpty()) {
            reponse.setFichiers(fichiers);
        }
        if (hashs != null && !hashs.isEmpty()) {
            reponse.setHashs(hashs);
        }
        return reponse;
    }

    /**
     * The signature XML path is reported only when the entry refers to one, e.g. after XAdES
     * signing or a successful search.
     */
    private ReponseSignatureFichier creerReponseSignatureFichier(MpeFichier fichier,
            InfosComplementairesCertificat infosComplementairesCertificat) {

        ReponseSignatureFichier reponseSignatureFichier = new ReponseSignatureFichier();

        reponseSignatureFichier.setIdentifiant(fichier.getIdentifiant());
        reponseSignatureFichier.setTypeEnveloppe(fichier.getTypeEnveloppe());
        reponseSignatureFichier.setNumeroLot(fichier.getNumeroLot());
        reponseSignatureFichier.setIndex(fichier.getIndex());
        reponseSignatureFichier.setCheminFichier(fichier.getFichier().getAbsolutePath());
        reponseSignatureFichier.setSignatureVerifiee(fichier.isSignatureVerifiee());

        if (fichier.getFichierSignatureXml() != null) {
            reponseSignatureFichier.setCheminSignatureXML(fichier.getFichierSignatureXml().getAbsolutePath());
        }
        reponseSignatureFichier.setInfosSignature(infosComplementairesCertificat);
        return reponseSignatureFichier;
    }

    /**
     * Same fields as creerReponseSignatureFichier, but carries the list of PAdES signature infos
     * instead of a single entry.
     */
    private ReponseSignatureFichier creerReponseSignaturesFichier(MpeFichier fichier,
            List<InfosComplementairesCertificat> infosComplementairesCertificat) {

        ReponseSignatureFichier reponseSignatureFichier = new ReponseSignatureFichier();

        reponseSignatureFichier.setIdentifiant(fichier.getIdentifiant());
        reponseSignatureFichier.setTypeEnveloppe(fichier.getTypeEnveloppe());
        reponseSignatureFichier.setNumeroLot(fichier.getNumeroLot());
        reponseSignatureFichier.setIndex(fichier.getIndex());
        reponseSignatureFichier.setCheminFichier(fichier.getFichier().getAbsolutePath());
        reponseSignatureFichier.setSignatureVerifiee(fichier.isSignatureVerifiee());

        if (fichier.getFichierSignatureXml() != null) {
            reponseSignatureFichier.setCheminSignatureXML(fichier.getFichierSignatureXml().getAbsolutePath());
        }
        reponseSignatureFichier.setInfosSignatures(infosComplementairesCertificat);
        return reponseSignatureFichier;
    }

    /**
     * The response echoes the hash and the base64 XML stored on the entry, which after XAdES
     * signing is the new signature.
     */
    private ReponseSignatureHash creerReponseSignatureHash(MpeHashFichier fichier, InfosComplementairesCertificat infosComplementairesCertificat) {

        ReponseSignatureHash reponseSignatureHash = new ReponseSignatureHash();

        reponseSignatureHash.setIdentifiant(fichier.getIdentifiant());
        reponseSignatureHash.setTypeEnveloppe(fichier.getTypeEnveloppe());
        reponseSignatureHash.setNumeroLot(fichier.getNumeroLot());
        reponseSignatureHash.setIndex(fichier.getIndex());
        reponseSignatureHash.setNomFichier(fichier.getNomFichier());
        reponseSignatureHash.setHashFichier(fichier.getHashFichier());
        reponseSignatureHash.setSignatureVerifiee(fichier.isSignatureVerifiee());

        if (fichier.getContenuSignatureXml() != null) {
            reponseSignatureHash.setContenuSignatureXML(fichier.getContenuSignatureXml());
        }

        reponseSignatureHash.setInfosSignature(infosComplementairesCertificat);

        return reponseSignatureHash;
    }

    /**
     * Example result: "Fichier 3/10 - <envelope/lot text> : offre.pdf (<size>)", where the
     * envelope/lot text and the size text come from AffichageUtil.
     */
    private String getMessageBarreProgressionFichier(MpeFichier mpeFichier, int numeroFichierEnCours, int nombreTotalFichiers) {
        return "Fichier " + numeroFichierEnCours + "/" + nombreTotalFichiers + " - " + getMessageTypeEnveloppeEtNumeroLot(mpeFichier)
                + " : " + mpeFichier.getFichier().getName() + " (" + AffichageUtil.getMessageTailleFichier(mpeFichier.getFichier()) + ")";
    }

    private String getMessageBarreProgressionFichier(MpeHashFichier mpeHashFichier, int numeroFichierEnCours, int nombreTotalFichiers) {
        return "Fichier (Hash) " + numeroFichierEnCours + "/" + nombreTotalFichiers + " - "
                + getMessageTypeEnveloppeEtNumeroLot(mpeHashFichier) + " : " + mpeHashFichier.getNomFichier() + " ("
                + AffichageUtil.getMessageTailleTexte(mpeHashFichier.getHashFichier()) + ")";
    }

    /**
     * Shared by file and hash entries through their common AbstractMpeInfos type.
     */
    public static String getMessageTypeEnveloppeEtNumeroLot(AbstractMpeInfos infos) {
        return AffichageUtil.getMessageTypeEnveloppeEtNumeroLot(infos.getTypeEnveloppe(), infos.getNumeroLot());
    }

    /**
     * Starts a new batch: clears pending files, certificates, single-certificate mode and the
     * previous XML, then stores the mode flags. It must come before the ajouter calls, because
     * ajouterCertificat and ajouterCertificatUnique test chiffrementRequis and would otherwise
     * refuse certificates.
     */
    public void initialiser(
            boolean chiffrementRequis,
            String urlUpload,
            String uid,
            boolean signatureRequise,
            boolean signaturePadesActeEngagement,
            boolean effectuerVerificationSignature, String urlModuleValidation, boolean afficherBarreProgression)
                    throws MalformedURLException, NoSuchAlgorithmException {

        LogManager.getInstance().afficherMessageInfo("Chiffrement requis : " + chiffrementRequis, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Url upload fichiers : " + urlUpload, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Uid : " + uid, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Signature requise : " + signatureRequise, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Signature Pades de l'acte d'engagement : " + signaturePadesActeEngagement, this.getClass());
        LogManager.getInstance().afficherMessageInfo(
                "Effectuer uniquement la vérification unitaire de la signature : " + effectuerVerificationSignature, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Url module validation : " + urlModuleValidation, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Afficher la barre de progression : " + afficherBarreProgression, this.getClass());

        fichiersEnAttentes.clear();
        certificatUniques.clear();
        certificatsParEnveloppe.clear();
        certificatUniqueActif = false;
        reponseAnnonceXML = null;
        this.chiffrementRequis = chiffrementRequis;
        // Blank URLs become null, which signerEtChiffrer reads as "no upload".
        this.urlUpload = Util.estVide(urlUpload) ? null : urlUpload;
        this.uid = uid;
        this.signatureRequise = signatureRequise;
        this.signaturePadesActeEngagement = signaturePadesActeEngagement;
        this.effectuerVerificationSignature = effectuerVerificationSignature;
        this.afficherBarreProgression = afficherBarreProgression;
        // A new XAdES processor per batch picks up the current typeHash and validation module URL.
        this.signatureXadesProcessor = new StandardSignatureXadesProcessor(urlModuleValidation, typeHash);
        // The timestamping URL is read from the urlTimeStamping parameter only when PAdES is
        // requested.
        if (signaturePadesActeEngagement) {
            final String urlTimeStamping = getParameterAvecMessage("urlTimeStamping");
            this.signaturePadesProcessor = new SignaturePadesProc(urlModuleValidation, urlTimeStamping);
        }
    }

    /**
     * Queues a physical file under its envelope/lot key. Returns true once it is queued, and false
     * for a blank path or on any exception, which is printed. The file's existence is checked
     * later, in initialiserGui.
     */
    public boolean ajouterFichier(int typeEnveloppe, int numeroLot, int index, String identifiantFichier, String cheminAccesFichier,
            String typeFichier,
            String origineFichier,
            String cheminAccesFichierSignatureXml,
            boolean signatureObligatoire) {

        LogManager.getInstance().afficherMessageInfo("Type d'enveloppe : " + typeEnveloppe, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Numéro de lot : " + numeroLot, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Index : " + index, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Chemin d'accès fichier : " + cheminAccesFichier, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Type de fichier : " + typeFichier, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Origine du fichier : " + origineFichier, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Chemin d'accès fichier signature Xades XML : " + cheminAccesFichierSignatureXml,
                this.getClass());

        try {
            // A null, empty or whitespace-only path is refused with a warning and nothing is
            // queued.
            if (cheminAccesFichier != null && cheminAccesFichier.trim().length() > 0) {

                File fichier = new File(cheminAccesFichier);
                File fichierXml = null;

                // A blank signature path is treated as no declared signature, which lets
                // verification search for one instead.
                if (cheminAccesFichierSignatureXml != null && cheminAccesFichierSignatureXml.trim().length() > 0) {
                    fichierXml = new File(cheminAccesFichierSignatureXml);
                }

                // The helper files the entry in the list of the map under the given key.
                MapUtil mapUtil = new MapUtil<String, AbstractFichier>();

                if (fichierXml != null) {
                    MpeFichier mpeFichier = new MpeFichier(typeEnveloppe,
                            numeroLot,
                            index,
                            identifiantFichier,
                            typeFichier,
                            origineFichier,
                            fichier,
                            fichierXml,
                            signatureObligatoire);
                    LogManager.getInstance()
                            .afficherMessageInfo("Ajout du fichier : " + identifiantFichier, this.getClass());

                    // The grouping key comes from the entry's envelope type and lot number, and
                    // signerEtChiffrer builds one Enveloppe per key.
                    mapUtil.ajouter(fichiersEnAttentes, mpeFichier.getTypeEnveloppeNumeroLot(), mpeFichier);

                    return true;

                } else {

                    MpeFichier mpeFichier = new MpeFichier(typeEnveloppe,
                            numeroLot,
                            index,
                            identifiantFichier,
                            typeFichier,
                            origineFichier,
                            fichier,
                            null,
                            signatureObligatoire);
                    LogManager.getInstance().afficherMessageInfo("Ajout du fichier : " + identifiantFichier, this.getClass());

                    mapUtil.ajouter(fichiersEnAttentes, mpeFichier.getTypeEnveloppeNumeroLot(), mpeFichier);

                    return true;

                }

            } else {
                LogManager.getInstance().afficherMessageWarning(
                        "Le fichier " + cheminAccesFichier + " n'est pas accessible", this.getClass());
            }
        } catch (Exception e) {
        	// Any failure is only printed, and the method returns false.
        	e.printStackTrace();
        }

        return false;
    }

    /**
     * Queues a precomputed hash, with an optional base64 XAdES signature, in the same groups as
     * physical files. Returns false only when building or filing the entry throws.
     */
    public boolean ajouterHashFichier(int typeEnveloppe, int numeroLot, int index, String identifiantHashFichier,
            String hashFichier,
            String nomFichier,
            String typeFichier,
            String origineFichier,
            String contenuFichierSignatureXmlEnBase64) {

        // The hash is stored upper-cased, e.g. "ab12" becomes "AB12", and that form is what is
        // signed, verified, sent and reported.
        final String hashFichierFinal = hashFichier != null ? hashFichier.toUpperCase() : null;
        LogManager.getInstance().afficherMessageInfo("Type d'enveloppe : " + typeEnveloppe, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Numéro de lot : " + numeroLot, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Index : " + index, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Nom du fichier : " + nomFichier, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Hash du fichier : " + hashFichierFinal, this.getClass());
        LogManager.getInstance().afficherMessageInfo("type de fichier : " + typeFichier, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Origine du fichier : " + origineFichier, this.getClass());
        LogManager.getInstance().afficherMessageInfo(
                "Contenu de signature Xades XML (Base 64) : " + contenuFichierSignatureXmlEnBase64, this.getClass());

        try {

            MapUtil mapUtil = new MapUtil<String, AbstractFichier>();

            MpeHashFichier mpeHashFichier = new MpeHashFichier(typeEnveloppe,
                    numeroLot,
                    index,
                    identifiantHashFichier,
                    typeFichier,
                    origineFichier,
                    hashFichierFinal,
                    nomFichier,
                    contenuFichierSignatureXmlEnBase64);
            LogManager.getInstance().afficherMessageInfo("Ajout du fichier : " + mpeHashFichier.toString(), this.getClass());

            mapUtil.ajouter(fichiersEnAttentes, mpeHashFichier.getTypeEnveloppeNumeroLot(), mpeHashFichier);

            return true;

        } catch (Exception e) {
        	e.printStackTrace();
        }

        return false;
    }

    /**
     * Registers a recipient certificate for an envelope type, used in per-envelope mode. It is
     * accepted only when encryption was enabled by initialiser; decode failures are logged and
     * give false.
     */
    public boolean ajouterCertificat(int typeEnveloppe, String chaineDeCertificatEnBase64) {

        LogManager.getInstance().afficherMessageInfo("Type d'enveloppe : " + typeEnveloppe, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Chaine de certificat : " + chaineDeCertificatEnBase64,
                this.getClass());

        // Without encryption enabled the certificate is only logged and refused, and
        // single-certificate mode is left untouched.
        if (chiffrementRequis) {
            if (chaineDeCertificatEnBase64 != null) {
                X509Certificate certificat = null;
                try {
                    certificat = CertificatUtil.getX509Certificate(chaineDeCertificatEnBase64);

                    MpeCertificat mpeCertificat = new MpeCertificat(typeEnveloppe, certificat);
                    LogManager.getInstance().afficherMessageInfo("Ajout d'un certificat : " + mpeCertificat.toString(), this.getClass());

                    MapUtil mapUtil = new MapUtil<Integer, MpeCertificat>();
                    // Certificates are grouped by envelope type alone, so every lot of that type
                    // is encrypted for the same list.
                    mapUtil.ajouter(certificatsParEnveloppe, mpeCertificat.getTypeEnveloppe(), mpeCertificat);

                    return true;

                } catch (IOException e) {

                    LogManager.getInstance().afficherMessageWarning("Impossible de décoder le flux encodé en base 64", this.getClass());
                    LogManager.getInstance().afficherMessageWarning(e.getMessage(), e, this.getClass());

                } catch (CertificateException e) {

                    LogManager.getInstance().afficherMessageWarning(
                            "Impossible de générer le certificat à partir du flux décodé en base 64", this.getClass());
                    LogManager.getInstance().afficherMessageWarning(e.getMessage(), e, this.getClass());

                }
            } else {

                LogManager.getInstance().afficherMessageWarning(
                        "Le certificat " + chaineDeCertificatEnBase64 + " n'est pas accessible", this.getClass());

            }

            // Reached only when no certificate was registered: a null chain or a decode error
            // switches single-certificate mode back off.
            certificatUniqueActif = false;

        } else {

            LogManager.getInstance().afficherMessageWarning("Le certificat ne sera rajouté car le chiffrement n'est pas activé",
                    this.getClass());

        }

        return false;
    }

    /**
     * Adds a certificate to the list used for every envelope and turns on single-certificate mode,
     * after which per-envelope certificates are ignored.
     */
    public boolean ajouterCertificatUnique(String chaineDeCertificatEnBase64) {
        if (chiffrementRequis) {
            if (chaineDeCertificatEnBase64 != null) {
                try {

                    X509Certificate certificatUnique = CertificatUtil.getX509Certificate(chaineDeCertificatEnBase64);
                    // A decode that yields no certificate is refused without logging.
                    if (certificatUnique == null) {

                        return false;

                    }

                    // Several calls add up: the single processor then encrypts for every
                    // certificate in the list.
                    certificatUniques.add(certificatUnique);

                    LogManager.getInstance().afficherMessageInfo("Ajout du certificat unique", this.getClass());

                    // Set only after a successful add, so a failed attempt does not switch modes.
                    certificatUniqueActif = true;
                    return true;

                } catch (IOException e) {

                    LogManager.getInstance().afficherMessageWarning("Impossible de décoder le flux encodé en base 64", this.getClass());
                    LogManager.getInstance().afficherMessageWarning(e.getMessage(), e, this.getClass());

                } catch (CertificateException e) {

                    LogManager.getInstance().afficherMessageWarning(
                            "Impossible de générer le certificat à partir du flux décodé en base 64", this.getClass());
                    LogManager.getInstance().afficherMessageWarning(e.getMessage(), e, this.getClass());

                }
            }

        } else {

            LogManager.getInstance().afficherMessageWarning("Le certificat ne sera rajouté car le chiffrement n'est pas activé",
                    this.getClass());

        }

        return false;
    }

    /**
     * Extracts the X509 certificates registered for one envelope type. initialiserGui has already
     * checked that the type has a list.
     */
    private List<X509Certificate> recupererCertificatsPourChiffrement(Integer typeEnveloppe) {
        List<X509Certificate> certificats = new ArrayList<X509Certificate>();

        if (certificatsParEnveloppe != null) {
            // Keyed by envelope type only, so the lot number plays no part in choosing
            // certificates.
            List<MpeCertificat> mpeCertificats = certificatsParEnveloppe.get(typeEnveloppe);

            for (MpeCertificat mpeCertificat : mpeCertificats) {
                certificats.add(mpeCertificat.getCertificat());
            }

            return certificats;
        }
        return certificats;
    }

    /**
     * Accepts a constant name of TypeAlgorithmHash, such as "SHA1". Null leaves the current value,
     * and an unknown name is logged and keeps the current value.
     */
    public void setTypeHash(String typeHash) {
        if (typeHash != null) {
            try {
                final TypeAlgorithmHash typeAlgorithmHash = TypeAlgorithmHash.valueOf(typeHash);
                if (typeAlgorithmHash != null) {
                    this.typeHash = typeAlgorithmHash;
                }
            } catch (IllegalArgumentException e) {
                LogManager.getInstance().afficherMessageWarning(
                        "Le type de hash spécifié en paramétre n'est pas valide, du coup on utilise le type de hash par defaut : "
                                + this.typeHash, this.getClass());
            }
        }
    }

    /**
     * Sets the value directly without checks; like the String form it only affects processors
     * built by later initialiser calls.
     */
    public void setTypeHash(TypeAlgorithmHash typeHash) {
        this.typeHash = typeHash;
    }

    /**
     * Null until a run produces blocks, and reset by initialiser.
     */
    public String getReponseAnnonceXML() {
        return reponseAnnonceXML;
    }

    public boolean isSignatureRequise() {
        return signatureRequise;
    }

    public boolean isSignaturePadesActeEngagement() {
        return signaturePadesActeEngagement;
    }

    public boolean isEffectuerVerificationSignature() {
        return effectuerVerificationSignature;
    }

    public boolean isChiffrementRequis() {
        return chiffrementRequis;
    }
}
