package fr.ralvitia.signature.client.mpe;

import fr.ralvitia.signature.client.AbstractCertificatApplet;
import fr.ralvitia.signature.client.commun.util.JaxbReponsesAnnonceUtilClient;
import fr.ralvitia.signature.client.commun.util.JaxbReponsesAnnonceUtilClient.FichierBloc;
import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.client.processor.StandardChiffrementProcessorClient;
import fr.ralvitia.signature.client.xml.annonce.ReponseAnnonce;
import fr.ralvitia.signature.client.xml.annonce.ReponseAnnonceType;
import fr.ralvitia.signature.client.xml.annonce.ReponsesAnnonce;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.CertificatDechiffrementIntrouvableException;
import fr.ralvitia.signature.commun.exception.execution.DechiffrementExecutionException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.chiffrement.ClefIV;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.JaxbReponsesAnnonceUtil;
import fr.ralvitia.signature.gui.barreprogression.BarreDeProgression;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.util.AffichageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Applet that, for the selected envelopes of an XML answer, either decrypts block keys online or
 * writes the blocks to disk for a later phase, then sends the resulting XML to the NodeJs server.
 */
public class MpeDechiffrementApplet extends AbstractCertificatApplet {

    private static final long serialVersionUID = 1L;

    private static final String NOM_LOGGER = "MpeDechiffrementApplet";

    static {
        // Runs at class load, so the logger name is set before any instance logs.
        LoggerFactory.setNomLogger(NOM_LOGGER);
    }

    public MpeDechiffrementApplet(JSONObject jsonObject) {
        super(jsonObject);
    }

    private String reponseAnnonce;
    private enum TypeDechiffrement {
        EnLigne,
        Mixte
    }

    private enum TypePhase {
        Telecharger,
        DechiffrerEtEnvoyer
    }

    private StandardChiffrementProcessorClient dechiffrementProcessor;

    private TypeDechiffrement typeDechiffrement;

    private TypePhase typePhase;

    private String trigrammeOrganisme;

    private Map<Integer, List<FichierBloc>> map;

    private Set<Integer> idEnveloppes = new HashSet<Integer>();

    private String cheminRepertoireTelechargement;

    private boolean traitementEnCours;

    private BarreDeProgression barreDeProgression;

    @Override
    public void init() {
        // The page is released from waiting only after the parent initialisation has finished.
        super.init();

        // Fin de l'attente
        appellerMethodeJavascript(methodeJavascriptFinAttente);

        LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", this.getClass());
    }

    @Override
    protected void initialiserGui() throws Throwable {

        try {
            // Verification des donnees d'entree
            LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramétres", this.getClass());

            // Chargement de l'annonce
            // Recuperation du XML Reponse de l'annonce
            reponseAnnonce = new String(Base64.decode(reponseAnnonce.getBytes()));
            // Until the line above, the field held the Base64 text given to initialiser. From here
            // on it holds the decoded XML.
            final ReponsesAnnonce reponsesAnnonce = JaxbReponsesAnnonceUtilClient.getReponsesAnnonceClient(reponseAnnonce,
                    "ISO-8859-1");

            // Trace technique
            LogManager.getInstance().afficherMessageInfo("Extraction des blocs à traiter en limitant aux enveloppes ayant comme identifiants : "
                    + Arrays.toString(idEnveloppes.toArray(new Integer[idEnveloppes.size()])), this.getClass());

            // L'extraction des blocs
            map = JaxbReponsesAnnonceUtilClient.extraireFichierBlocChiffrementsClient(reponsesAnnonce,
                    idEnveloppes.isEmpty() ? null : idEnveloppes);

            // Se il n'y a pas de bloc a traiter
            if (map == null || map.isEmpty()) {
                // An empty extraction aborts before any certificate prompt. The catch below shows
                // it as a warning and ends the process.
                throw new ParametrageException(
                        "Aucun bloc à déchiffrer n'a été détecté depuis la liste se trouvant dans le fichier reponse annonce xml");
            }

            // Selection du certificat en PKCS12 hors phase de telechargement, sinon traitement sans certificat
            if (provider == TypeProvider.PKCS12 && typePhase != TypePhase.Telecharger) {
                selectionnerCertificat();
            } else {
                KeyPair keyPair = null;
                onSelection(keyPair);
            }

        } catch (ParametrageException e) {
            LogManager.getInstance().afficherMessageInfo(e.getMessage(), this.getClass());
            JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ALERTE"),
                    JOptionPane.WARNING_MESSAGE);
            // Lecture des logs
            lireLogs(this.getClass());
            // Both parameter and execution errors end the JVM with status 0, after the dialog and
            // the log reading.
            System.exit(0);
        } catch (ExecutionException e) {
            LogManager.getInstance().afficherMessageInfo(e.getMessage(), this.getClass());
            JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"),
                    JOptionPane.ERROR_MESSAGE);
            // Lecture des logs
            lireLogs(this.getClass());
            System.exit(0);
        }
    }

    /**
     * Appele apres le choix du certificat lors du lancement de la selection de certificat
     *
     * @param keyPair KeyPair.
     * @throws ExecutionException
     */
    @Override
    protected void onSelection(KeyPair keyPair) throws ExecutionException {

        // keyPair may be null here (see initialiserGui). The processor is only asked to decrypt in
        // online mode.
        dechiffrementProcessor = new StandardChiffrementProcessorClient(provider, keyPair);

        try {
            traitementEnCours = true;

            int indexFichier = 1;

            // Nombre de bloc total a traiter
            int nombreTotalFichiers = 0;
            // Counts files, not blocks. With two envelopes holding 3 and 4 files, progress
            // messages read "Fichier i/7".
            for (List<FichierBloc> fichiers : map.values()) {
                nombreTotalFichiers += fichiers.size();
            }

            barreDeProgression = new BarreDeProgression("Barre de progression", nombreTotalFichiers);

            ReponseAnnonce reponseAnnonce = null;

            // Parcourir chaque enveloppe et appel des actions (telechargement, dechiffrement)
            for (Integer idEnveloppe : map.keySet()) {

                LogManager.getInstance().afficherMessageInfo("  -  Traitement de l'enveloppe ayant comme identifiant : " + idEnveloppe,
                        this.getClass());

                ReponseAnnonceType.Enveloppes.Enveloppe enveloppe = null;

                // Parcourir chaque fichier contenu dans une enveloppe et appel des actions (telechargement, dechiffrement)
                for (FichierBloc fichierBloc : map.get(idEnveloppe)) {

                    LogManager.getInstance().afficherMessageInfo(
                            "  -  Traitement du fichier composé de " + fichierBloc.getBlocsClient().size() + " blocs à déchiffré ",
                            this.getClass());
                    String messageTraitementFichier = getMessageBarreProgressionFichier(fichierBloc, indexFichier, nombreTotalFichiers);
                    barreDeProgression.setMessageProgressionTraitementFichier(messageTraitementFichier);

                    // Si la creation de la reponse annonce n'est pas fait et que soit le type chiffrement est en ligne soit le type est en deux temps avec
                    // une ponderation deux temps telechargement alors la creation d'une reponse annonce est necessaire pour stocker les informations utiles
                    final boolean mustCreateReponseAnnonce =
                            (typeDechiffrement == TypeDechiffrement.EnLigne || typePhase == TypePhase.Telecharger);
                    // Only one reponseAnnonce is built per run, shared by every envelope and file.
                    // It is only created in online mode or the download phase.
                    if (mustCreateReponseAnnonce && reponseAnnonce == null) {
                        reponseAnnonce = JaxbReponsesAnnonceUtilClient.creerReponseAnnonceClient();
                    }

                    // Creation de l'enveloppe si n'existe pas
                    if (enveloppe == null) {
                        // Creation enveloppe si elle n'est pas deja dans la liste
                        enveloppe = JaxbReponsesAnnonceUtilClient.creerEnveloppeClient(idEnveloppe, fichierBloc.getTypeEnveloppe(),
                                fichierBloc.getNumeroLot(), true, true, "ATR");
                        reponseAnnonce.getEnveloppes().getEnveloppe().add(enveloppe);
                    }

                    // Initialisation du traitement du fichier (bloc) par la barre de progression
                    final int nombreBlocs = fichierBloc.getBlocsClient().size();
                    if (typeDechiffrement == TypeDechiffrement.EnLigne) {
                        barreDeProgression.initialiserFichier(true, true, true, false, false, nombreBlocs);
                    } else {
                        if (typePhase == TypePhase.Telecharger) {
                            barreDeProgression.initialiserFichier(false, true, false, false, false, nombreBlocs);
                        } else {
                            barreDeProgression.initialiserFichier(true, false, true, false, false, nombreBlocs);
                        }
                    }

                    boolean dechiffrerEtEnvoyerEnCI = typeDechiffrement == TypeDechiffrement.Mixte
                            && typePhase == TypePhase.DechiffrerEtEnvoyer;

                    // Creation du fichier dans l'enveloppe
                    ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichierEnv = JaxbReponsesAnnonceUtilClient.creerFichierClient(
                            fichierBloc.getIdFichier(), fichierBloc.getNomFichier(), Long.valueOf(fichierBloc.getTaille()).intValue(), nombreBlocs);
                    enveloppe.getFichier().add(fichierEnv);

                    int indexBloc = 1;
                    // Parcourir le blocs d'un fichier pour la phase telechargement et complet
                    for (FichierBloc.Bloc bloc : fichierBloc.getBlocsClient()) {

                        // The block id is preferred and the block number is the fallback. This
                        // string is both the logged identifier and, in the download phase, the
                        // file name.
                        String idBloc = bloc.getId() != null ? bloc.getId().toString() : bloc.getNumero().toString();

                        // For the second of five blocks this prefix reads "Bloc 2/5 - ".
                        String messageAvancementTraitementBloc = "Bloc " + indexBloc + "/" + nombreBlocs + " - ";
                        LogManager.getInstance().afficherMessageInfo("Bloc " + indexBloc + "/" + nombreBlocs, this.getClass());

                        if (mustCreateReponseAnnonce) {

                            LogManager.getInstance().afficherMessageInfo(
                                    "Traitement du bloc ayant comme id : " + idBloc + ". Ce bloc est-il chiffré : " + bloc.isChiffre(),
                                    this.getClass());

                            barreDeProgression.setMessageProgressionGlobale(
                                    messageAvancementTraitementBloc + "Traitement en cours");

                            // Telechargement de chaque bloc
                            String contenuBlocTelechargementEnBase64 = bloc.getData();
                            // The decoded bytes are only used for key decryption in online mode.
                            // The download phase writes the original Base64 text.
                            byte[] contenuBloc = Base64.decode(contenuBlocTelechargementEnBase64);
                            // 1
                            barreDeProgression.incrementerProgressionGlobale();

                            // Dechiffrement et creation blocChiffrement dans la REPONSE ANNONCES en ligne et mixte phase deux temps chiffrement
                            if (typeDechiffrement == TypeDechiffrement.EnLigne) {

                                // [LOG INFOS]
                                // Traitement des SRVA
                                if (bloc.isChiffre()) {

                                    LogManager.getInstance().afficherMessageInfo("Déchiffrement du bloc ayant comme id : " + idBloc,
                                            this.getClass());

                                    barreDeProgression.setMessageProgressionGlobale(
                                            messageAvancementTraitementBloc + I18nUtil.get("DECHIFFREMENT_EN_COURS"));

                                    // Dechiffrement du bloc
                                    final ClefIV clefIv = dechiffrementProcessor.dechiffrerClefs(contenuBloc);

                                    // 1
                                    barreDeProgression.incrementerProgressionGlobale();

                                    // Creation du bloc de chiffrement dans la REPONSE ANNONCE
                                    ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement =
                                            JaxbReponsesAnnonceUtilClient.creerBlocChiffrementClient(false,
                                                    Integer.valueOf(Long.valueOf(bloc.getTailleChiffre()).intValue()), indexBloc, idBloc, clefIv);

                                    // Ajout du bloc chiffrement a la liste
                                    fichierEnv.getBlocsChiffrement().getBlocChiffrement().add(blocChiffrement);

                                    // [LOG INFOS]
                                    LogManager.getInstance().afficherMessageInfo("Bloc chiffrement " + indexBloc + " est créé. ",
                                            this.getClass());
                                }

                                // In online mode the global progress advances twice for a plain
                                // block and three times for an encrypted one. In the download
                                // phase it advances once.
                                barreDeProgression.incrementerProgressionGlobale();

                            } // En mode deux temps phase telechargement en ponderation deux temps
                            else if (typePhase == TypePhase.Telecharger) {

                                // Ecriture du fichier
                                File repertoire = new File(cheminRepertoireTelechargement);
                                File fichierPart = new File(repertoire, idBloc);
                                // Must run before the write below, so no block file is ever
                                // created outside cheminRepertoireTelechargement.
                                verifierFichierDansRepertoire(fichierPart);

                                FileUtils.writeStringToFile(fichierPart, contenuBlocTelechargementEnBase64);

                                // [LOG INFOS]
                                LogManager.getInstance().afficherMessageInfo(
                                        "Ecriture du bloc en base 64 téléchargé : " + fichierPart.getAbsolutePath(), this.getClass());
                            }
                        }

                        indexBloc++;

                    }

                    // Reinitialiser l'index du bloc
                    indexBloc = 1;

                    // The file counter spans all envelopes, so it is not reset between envelopes.
                    indexFichier++;

                    // 2 Remettre la progression du fichier à zéro pour traiter un nouveau fichier
                    barreDeProgression.reinitialiserProgressionGlobale();

                }

                TypePhase phase = TypePhase.Telecharger;

            }

            // Vide la liste 
            map.clear();

            // Serialisation de la reponse annonce
            final String context = ReponsesAnnonce.class.getPackage().getName();
            // Serialised with ISO-8859-1, the same encoding used to read the input XML.
            final String reponseAnnonceXML = JAXBService.instance().getAsString(reponseAnnonce, context, "ISO-8859-1");
            LogManager.getInstance().afficherMessageInfo("Reponse Annonce XML creee", this.getClass());
            // Encoder le fichier en base 64
            final String reponseAnnonceXMLEnBase64 = Base64.encodeBytes(reponseAnnonceXML.getBytes());

            // Appel du serveur NodeJs avec la methode callback (qui renvoie vers l'IHM)
            final JSONObject jsonObject = new JSONObject();
            LogManager.getInstance().afficherMessageInfo(
                    " ------------------------   methodeJavascriptRenvoiResultat : ------------------------  : " + methodeJavascriptRenvoiResultat,
                    this.getClass());
            jsonObject.put("xmlBase64", reponseAnnonceXMLEnBase64);
            jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascriptRenvoiResultat);
            // The token parameter is forwarded so the server call carries the same token the page
            // supplied.
            jsonObject.put("token", getParameterAvecMessage("token"));

            appelerServeurNodeJs(jsonObject);

        } catch (CertificatDechiffrementIntrouvableException e) {
            // Execution exceptions pass through unchanged. Only other exceptions notify the page
            // with "false" and are wrapped below.
            throw e;
        } catch (ExecutionException e) {
            throw e;
        } catch (final Exception e) {

            // The page receives "false" before the wrapped exception is thrown, so it learns of
            // the failure even if the caller ignores the exception.
            appellerMethodeJavascript(methodeJavascriptRenvoiResultat, new String[]{Boolean.FALSE.toString()});

            throw new DechiffrementExecutionException("Erreur lors du déchiffrement" + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike: isTraitementEnCours turns false, the mode and
            // phase are cleared so a new initialiser call is needed, and the page is told waiting
            // is over.
            traitementEnCours = false;

            // Reinitialisation de l'etat du traitement
            typeDechiffrement = null;
            typePhase = null;
            map.clear();
            reponseAnnonce = null;

            barreDeProgression.dispose();

            appellerMethodeJavascript(methodeJavascriptFinAttente);

        }
    }

    /**
     * Rejects a block name that would not land directly in the download directory. Both parents
     * are made canonical before comparing, so an id such as "../x" (parent becomes the directory
     * above) or "a/b" (parent becomes a subdirectory) gives different parents and throws
     * IOException. A missing parent is rejected too.
     */
    private static void verifierFichierDansRepertoire(File fichier) throws IOException {
        File parent = fichier.getParentFile();
        File parentCanonique = fichier.getCanonicalFile().getParentFile();
        if (parent == null || parentCanonique == null || !parentCanonique.equals(parent.getCanonicalFile())) {
            throw new IOException("Nom de bloc invalide pour le répertoire de téléchargement : " + fichier.getPath());
        }
    }

    private String getMessageBarreProgressionFichier(JaxbReponsesAnnonceUtil.FichierBloc fichierBloc, int numeroFichierEnCours, int nombreTotalFichiers) {
        // Builds, for example, "Fichier 2/7 - <envelope and lot> : offre.pdf (<size>)".
        return "Fichier " + numeroFichierEnCours + "/" + nombreTotalFichiers + " - "
                + AffichageUtil.getMessageTypeEnveloppeEtNumeroLot(fichierBloc) + " : " + fichierBloc.getNomFichier() + " ("
                + AffichageUtil.getMessageTaille(fichierBloc.getTaille()) + ")";
    }

    /**
     * Fonction javascript appelee pour l'initialisation de la rupture de chiffrement en ligne.
     *
     * @param reponseAnnonce
     * @param trigrammeOrganisme
     */
    public void initialiserEnLigne(String reponseAnnonce, String trigrammeOrganisme) {
        initialiser(TypeDechiffrement.EnLigne, null, reponseAnnonce, trigrammeOrganisme);
    }

    /**
     * Fonction javascript appelee pour l'initialisation de la rupture de chiffrement mixte pour la phase pondération deux temps telecharger.
     *
     * @param reponseAnnonce
     * @param trigrammeOrganisme
     * @param urlServeurTelechargement
     * @param cheminRepertoireTelechargement
     */
    public void initialiserMixtePhaseTelecharger(String reponseAnnonce, String trigrammeOrganisme, String urlServeurTelechargement,
                                                 String cheminRepertoireTelechargement) {
        initialiser(TypeDechiffrement.Mixte, TypePhase.Telecharger, reponseAnnonce, trigrammeOrganisme);
        // Only this phase records a download directory. The other initialisers keep whatever value
        // was set before.
        this.cheminRepertoireTelechargement = cheminRepertoireTelechargement;
    }

    /**
     * Fonction javascript appelee pour l'initialisation de la rupture de chiffrement en ligne mixte pour la phase pondération deux temps dechiffrer et
     * envoyer.
     *
     * @param reponseAnnonce
     * @param trigrammeOrganisme
     * @param urlServeurEnvoi
     * @param cheminRepertoireTelechargement
     */
    public void initialiserMixtePhaseDechiffrerEtEnvoyer(String reponseAnnonce, String trigrammeOrganisme, String urlServeurEnvoi,
                                                         String cheminRepertoireTelechargement) {
        initialiser(TypeDechiffrement.Mixte, TypePhase.DechiffrerEtEnvoyer, reponseAnnonce, trigrammeOrganisme);
    }

    public void initialiser(TypeDechiffrement typeDechiffrement, TypePhase typePhase, String reponseAnnonce, String trigrammeOrganisme) {

        this.typeDechiffrement = typeDechiffrement;
        this.typePhase = typePhase;

        this.reponseAnnonce = reponseAnnonce;

        this.trigrammeOrganisme = trigrammeOrganisme;

        // Each initialiser call clears the envelope filter, so ajouterIdEnveloppe must be called
        // after it. An empty filter is passed on as null during extraction.
        idEnveloppes = new HashSet<Integer>();

        // [LOG INFOS]
        LogManager.getInstance().afficherMessageInfo("Type de déchiffrement : " + typeDechiffrement, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Type de phase : " + typePhase, this.getClass());
        LogManager.getInstance().afficherMessageInfo("Trigramme organisme : " + trigrammeOrganisme, this.getClass());
        // Only the length of the Base64 text is logged, never its content.
        LogManager.getInstance().afficherMessageInfo("Contenu de la reponse annonce XML (Base 64) : " + reponseAnnonce.length(), this.getClass());

    }

    public void ajouterIdEnveloppe(Integer idEnveloppe) {

        // Null ids are ignored, and a repeated id is kept once since the ids are held in a set.
        if (idEnveloppe != null) {
            LogManager.getInstance().afficherMessageInfo("Identifiant de l'enveloppe : " + idEnveloppe, this.getClass());
            idEnveloppes.add(idEnveloppe);
        }
    }

    public boolean isTraitementEnCours() {
        return traitementEnCours;
    }
}
