/*
 * Lets the user pick one local folder, walks its tree and sorts every file into three groups: kept
 * files, ignored paths with a reason code, and XML signatures whose signed file sits beside them.
 * init fills the shared Criteres (allowed and forbidden extensions, maximum depth, encoding) and
 * the identifiant, and initialiserGui relies on both. The walk is done by parcourir and
 * raisonExclusion. When signatureRequise is set, verifierSignatures checks each kept file through
 * a MpeChiffrementApplet behind a cancellable progress window. A file that fails the check moves
 * to the ignored list. The outcome becomes a JSON object that envoyer turns into UTF-8 Base64 and
 * hands to appellerSrv, and each normal exit path sends exactly one result, either a cancellation
 * or the full listing.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.commun.util.EmplacementFichier;
import fr.ralvitia.signature.client.commun.util.FenetrePorteuse;
import fr.ralvitia.signature.client.commun.util.TailleFichier;
import fr.ralvitia.signature.client.commun.util.TriSelecteurFichiers;
import fr.ralvitia.signature.client.mpe.MpeChiffrementApplet;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.gui.barreprogression.BarreDeProgression;
import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.logging.LogManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applet de selection d'un dossier local.
 *
 * Dialogue de selection de dossier standard, filtrage recursif de l'arborescence, verification
 * optionnelle des signatures et envoi du resultat (JSON encode en Base64) au JavaScript.
 */
public class SelectionDossierApplet extends AbstractClientApplet {

    private static final long serialVersionUID = 1L;

    /**
     * Both values are written into the header of every result by entete, whether it is a
     * cancellation or a full listing.
     */
    public static final String ACTION = "selectionDossier";
    public static final int VERSION_FORMAT = 1;

    /**
     * These reason codes are the values of ResultatParcours.ignores and are sent as "raison" in
     * the "ignores" array; RAISON_SIGNATURE is only added after a failed verification, never
     * during the walk.
     */
    static final String RAISON_EXTENSION = "EXTENSION";
    static final String RAISON_EXTENSION_INTERDITE = "EXTENSION_INTERDITE";
    static final String RAISON_SIGNATURE_ORPHELINE = "SIGNATURE_ORPHELINE";
    static final String RAISON_PROFONDEUR = "PROFONDEUR";
    static final String RAISON_NOM_ISO = "NOM_ISO";
    static final String RAISON_VIDE = "VIDE";
    static final String RAISON_SIGNATURE = "SIGNATURE_INVALIDE";

    /**
     * Cancellation reasons placed in "raison" of a cancelled result; only ANNULE_ERREUR_RESEAU
     * comes with an extra "code".
     */
    static final String ANNULE_UTILISATEUR = "UTILISATEUR";
    static final String ANNULE_RESEAU = "RESEAU";
    static final String ANNULE_ERREUR_RESEAU = "ERREUR_RESEAU";

    /**
     * Keys read from the params JSON in init, except PARAM_ENCODAGE_PLATEFORME and
     * PARAM_URL_MODULE_VALIDATION, which are read through getParameterAvecMessage.
     */
    private static final String PARAM_IDENTIFIANT = "identifiant";
    private static final String PARAM_TYPE_FICHIER = "typeFichier";
    private static final String PARAM_EXTENSIONS = "extensions";
    private static final String PARAM_INCLURE_TOUTES_EXTENSIONS = "inclureToutesExtensions";
    private static final String PARAM_EXTENSIONS_INTERDITES = "extensionsInterdites";
    private static final String PARAM_PROFONDEUR_MAX = "profondeurMax";
    private static final String PARAM_ENCODAGE_PLATEFORME = "encodagePlateforme";
    private static final String PARAM_URL_MODULE_VALIDATION = "urlModuleValidation";

    /**
     * Files directly under the chosen folder have depth 1, so the default of 3 accepts files down
     * to two levels of subfolders.
     */
    private static final int PROFONDEUR_MAX_PAR_DEFAUT = 3;

    private static final String BUNDLE = "intelsign";
    /**
     * The node is named after SelectionFichierApplet, not this class, and the last folder is
     * remembered under that node between runs.
     */
    private static final String NOEUD_PREFERENCES = SelectionFichierApplet.class.getName();
    private static final String LAST_USED_FOLDER = "";
    private static final String PREFIXE_LOG = "[selectionDossier] ";

    /**
     * Names are compared after lower-casing with Locale.ROOT, so "Thumbs.DB" matches as well.
     */
    private static final Set<String> NOMS_IGNORES = new LinkedHashSet<String>(
            Arrays.asList("thumbs.db", "desktop.ini", ".ds_store"));

    /**
     * Nom d'une signature XML : "<nom du fichier signe>" suivi de " - 20180210145939 - Signature 1.xml".
     */
    static final Pattern NOM_SIGNATURE_XML = Pattern.compile("(.+) - [0-9]{14} - Signature [0-9]+\\.(?i:xml)");
    /**
     * Both values are checked against the first start element only, in estSignatureXmlDsig.
     */
    private static final String ESPACE_NOMS_XMLDSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static final String RACINE_SIGNATURE = "Signature";

    /**
     * Set in init and echoed in every result header and in the outer message of envoyer; if the
     * parameter is missing, getString throws and it stays null.
     */
    private String identifiant;
    private String typeFichier;

    /**
     * Filled once by init and then only read by the walk.
     */
    private final Criteres criteres = new Criteres();

    /* ------------------------------------------------------------------ data model */

    static final class Criteres {
        /**
         * Values are lower case without a leading dot; an empty extensions set means any extension
         * is allowed.
         */
        final Set<String> extensions = new LinkedHashSet<String>();
        final Set<String> extensionsInterdites = new LinkedHashSet<String>();
        int profondeurMax = PROFONDEUR_MAX_PAR_DEFAUT;
        /**
         * Replaced in init only when encodagePlateforme names a charset that Java knows.
         */
        Charset encodage = StandardCharsets.ISO_8859_1;
    }

    /** Un fichier retenu; cheminRelatif porte les separateurs "/". */
    static final class Entree {
        /**
         * taille is read at walk time; Entree has no equals or hashCode, so the verification map
         * matches entries by identity.
         */
        final File fichier;
        final String cheminRelatif;
        final long taille;

        Entree(File fichier, String cheminRelatif, long taille) {
            this.fichier = fichier;
            this.cheminRelatif = cheminRelatif;
            this.taille = taille;
        }
    }

    /** Une signature XML reconnue : cheminRelatif porte son propre nom, fichierSigne celui du fichier signe. */
    static final class SignatureXml {
        /**
         * fichierSigne is a relative path built with the same prefix and NFC form as
         * Entree.cheminRelatif, so estRattachee can compare the two directly.
         */
        final File fichier;
        final String cheminRelatif;
        final String fichierSigne;

        SignatureXml(File fichier, String cheminRelatif, String fichierSigne) {
            this.fichier = fichier;
            this.cheminRelatif = cheminRelatif;
            this.fichierSigne = fichierSigne;
        }
    }

    /**
     * ignores keeps insertion order, keyed by relative path; each path appears at most once,
     * because a file is either ignored during the walk or removed later after a failed check.
     */
    static final class ResultatParcours {
        final List<Entree> fichiers = new ArrayList<Entree>();
        final Map<String, String> ignores = new LinkedHashMap<String, String>();
        final List<SignatureXml> signatures = new ArrayList<SignatureXml>();
    }

    public SelectionDossierApplet(JSONObject params) {
        super(params);
    }

    @Override
    public void init() {
        // The parent init runs first, so params and parameter access are ready before the criteria
        // are read.
        super.init();

        // l'encodage de la plateforme determine les noms de fichiers acceptes (NOM_ISO).
        String encodage = getParameterAvecMessage(PARAM_ENCODAGE_PLATEFORME);
        // A blank or unknown charset name keeps ISO-8859-1; Charset.forName reports both bad names
        // and unsupported charsets as IllegalArgumentException subclasses.
        if (encodage != null && encodage.trim().length() > 0) {
            try {
                criteres.encodage = Charset.forName(encodage.trim());
            } catch (IllegalArgumentException e) {
                LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "encodage '" + encodage
                        + "' invalide, ISO-8859-1 utilise", getClass());
            }
        }

        // The reads stop at the first JSONException, and later criteria keep their defaults; for
        // example, a missing identifiant leaves typeFichier null and both extension sets empty.
        try {
            this.identifiant = params.getString(PARAM_IDENTIFIANT);
            this.typeFichier = params.has(PARAM_TYPE_FICHIER) ? params.getString(PARAM_TYPE_FICHIER) : "";
            // optBoolean also accepts the string "true"; when the flag is set, the extensions list
            // is skipped, so every extension passes except the forbidden ones.
            boolean inclureToutesExtensions = params.has(PARAM_INCLURE_TOUTES_EXTENSIONS)
                    && params.optBoolean(PARAM_INCLURE_TOUTES_EXTENSIONS, false);
            if (!inclureToutesExtensions && params.has(PARAM_EXTENSIONS)) {
                ajouterExtensions(params.getString(PARAM_EXTENSIONS), criteres.extensions);
            }
            if (params.has(PARAM_EXTENSIONS_INTERDITES)) {
                ajouterExtensions(params.getString(PARAM_EXTENSIONS_INTERDITES), criteres.extensionsInterdites);
            }
            if (params.has(PARAM_PROFONDEUR_MAX)) {
                criteres.profondeurMax = params.getInt(PARAM_PROFONDEUR_MAX);
            }
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageErreur(PREFIXE_LOG + "parametre manquant ou invalide : "
                    + e.getMessage(), e, getClass());
        }
        LogManager
                .getInstance()
                .afficherMessageInfo(PREFIXE_LOG + "identifiant=" + identifiant + " typeFichier=" + typeFichier
                        + " extensions="
                        + (criteres.extensions.isEmpty() ? "toutes" : criteres.extensions.toString())
                        + " extensionsInterdites=" + criteres.extensionsInterdites + " profondeurMax="
                        + criteres.profondeurMax + " encodage=" + criteres.encodage.name(), getClass());
    }

    /**
     * Splits a comma list into cleaned extensions, for example " .PDF, doc,,." gives "pdf" and
     * "doc": the empty item and the lone dot both shrink to nothing and are dropped; a null list
     * adds nothing.
     */
    static void ajouterExtensions(String liste, Set<String> cible) {
        if (liste == null) {
            return;
        }
        for (String extension : liste.split(",")) {
            String nettoyee = extension.trim().toLowerCase(Locale.ROOT);
            if (nettoyee.startsWith(".")) {
                nettoyee = nettoyee.substring(1);
            }
            if (nettoyee.length() > 0) {
                cible.add(nettoyee);
            }
        }
    }

    @Override
    protected void initialiserGui() throws Throwable {
        boolean bloquerFichiersReseau = EmplacementFichier.blocageDemande(
                getParameterAvecMessage(EmplacementFichier.PARAM_BLOQUER_FICHIERS_RESEAU));
        // String.valueOf turns a missing parameter into "null", so only a value equal to "true" in
        // any case enables verification.
        boolean signatureRequise = "true".equalsIgnoreCase(
                String.valueOf(getParameterAvecMessage("signatureRequise")).trim());
        LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "signatureRequise=" + signatureRequise
                + " bloquerFichiersReseau=" + bloquerFichiersReseau, getClass());

        Preferences prefs = Preferences.userRoot().node(NOEUD_PREFERENCES);
        // The dialog opens in the remembered folder, or in the working directory the first time.
        JFileChooser selecteur = new JFileChooser(prefs.get(LAST_USED_FOLDER, new File(".").getAbsolutePath()));
        selecteur.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        selecteur.setMultiSelectionEnabled(false);
        selecteur.setDialogTitle(libelle("SELECTION_DOSSIER_TITRE",
                "Sélectionner le dossier d'arborescence de la réponse"));
        TriSelecteurFichiers.trierParDateDecroissante(selecteur);

        // Cancel, closing the dialog or a dialog error all give anything but APPROVE_OPTION and
        // send a user cancellation.
        if (selecteur.showOpenDialog(FenetrePorteuse.parent()) != JFileChooser.APPROVE_OPTION) {
            LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "selection annulee par l'utilisateur",
                    getClass());
            envoyer(resultatAnnule(ANNULE_UTILISATEUR, null));
            return;
        }

        File racine = selecteur.getSelectedFile().getAbsoluteFile();
        // The parent is stored so the next dialog opens one level up with the chosen folder among
        // its siblings; a filesystem root has no parent and is stored itself.
        prefs.put(LAST_USED_FOLDER, racine.getParent() != null ? racine.getParent() : racine.getPath());
        LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "dossier racine : " + racine.getPath(), getClass());

        // A non-null reason from EmplacementFichier means the folder is refused, and a RESEAU
        // cancellation is sent instead of any listing.
        if (bloquerFichiersReseau) {
            String raison = EmplacementFichier.raisonEmplacementReseau(racine);
            if (raison != null) {
                LogManager.getInstance().afficherMessageWarning(
                        PREFIXE_LOG + "dossier refuse (" + raison + ") : " + racine.getPath(), getClass());
                JOptionPane.showMessageDialog(FenetrePorteuse.parent(),
                        EmplacementFichier.message(Collections.singletonList(racine)),
                        I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                envoyer(resultatAnnule(ANNULE_RESEAU, null));
                return;
            }
        }

        ResultatParcours parcours = parcourir(racine, criteres);
        journaliserResume(parcours);

        // Stays null when verification is not required or no file was kept; resultat then writes
        // empty signature fields for every file.
        Map<Entree, JSONObject> verifications = null;
        // sans signatureRequise, tout fichier qui passe les criteres est retenu sans verification.
        if (signatureRequise && !parcours.fichiers.isEmpty()) {
            verifications = verifierSignatures(parcours);
            if (verifications == null) {
                // annulation ou erreur definitive : le resultat a deja ete renvoye.
                return;
            }
        }
        envoyer(resultat(racine, parcours, verifications, signatureRequise));
    }

    /* ------------------------------------------------------------------ parcours */

    static ResultatParcours parcourir(File racine, Criteres criteres) {
        ResultatParcours resultat = new ResultatParcours();
        parcourir(racine, "", 1, criteres, resultat);
        return resultat;
    }

    /**
     * Subfolders are always entered whatever their depth, because depth is only checked on files,
     * so files that are too deep are still reported as PROFONDEUR.
     */
    private static void parcourir(File dossier, String prefixe, int profondeur, Criteres criteres,
            ResultatParcours resultat) {
        File[] contenu = dossier.listFiles();
        // listFiles returns null for an unreadable folder; its contents are then missing from the
        // result and only a log line shows it.
        if (contenu == null) {
            LogManager.getInstance().afficherMessageWarning(PREFIXE_LOG + "dossier illisible : " + dossier.getPath(),
                    SelectionDossierApplet.class);
            return;
        }
        // Sorting gives the same output order from run to run, whatever order the filesystem
        // lists.
        Arrays.sort(contenu, ORDRE_NATUREL);

        for (File element : contenu) {
            if (estIgnoreSilencieusement(element)) {
                continue;
            }
            // NFC form means a name stored as a letter plus a combining accent yields the same
            // path text as the precomposed letter.
            String cheminRelatif = prefixe + normaliser(element.getName());
            if (element.isDirectory()) {
                parcourir(element, cheminRelatif + "/", profondeur + 1, criteres, resultat);
                continue;
            }
            // An entry that is neither a folder nor a regular file is skipped without being
            // reported.
            if (!element.isFile()) {
                continue;
            }

            // For "rapport.pdf - 20180210145939 - Signature 1.xml", group(1) is "rapport.pdf",
            // which is then looked up among the files of the same folder only.
            Matcher nomSignature = NOM_SIGNATURE_XML.matcher(element.getName());
            if (nomSignature.matches()) {
                File signe = fichierDuDossier(contenu, nomSignature.group(1));
                if (signe == null) {
                    resultat.ignores.put(cheminRelatif, RAISON_SIGNATURE_ORPHELINE);
                    continue;
                }
                // A recognised signature is listed only under signatures, never among the kept
                // files, so it is neither filtered nor verified.
                if (estSignatureXmlDsig(element)) {
                    resultat.signatures.add(new SignatureXml(element, cheminRelatif,
                            prefixe + normaliser(signe.getName())));
                    continue;
                }
                // XML au nom de signature mais de format different : traite comme un fichier ordinaire.
            }

            String raison = raisonExclusion(element, cheminRelatif, profondeur, criteres);
            if (raison != null) {
                resultat.ignores.put(cheminRelatif, raison);
                continue;
            }
            // Only files that pass every rule of raisonExclusion reach the kept list.
            resultat.fichiers.add(new Entree(element, cheminRelatif, element.length()));
        }
    }

    /** Le fichier du dossier dont le nom est exactement {@code nom}, en repli insensible a la casse. */
    private static File fichierDuDossier(File[] contenu, String nom) {
        // An exact name match wins even after an earlier case-insensitive one: with A.pdf and
        // a.pdf present, "a.pdf" returns a.pdf; folders never match.
        File casseIgnoree = null;
        for (File candidat : contenu) {
            if (!candidat.isFile()) {
                continue;
            }
            if (candidat.getName().equals(nom)) {
                return candidat;
            }
            if (casseIgnoree == null && candidat.getName().equalsIgnoreCase(nom)) {
                casseIgnoree = candidat;
            }
        }
        return casseIgnoree;
    }

    /** Vrai si le document XML est une signature XMLDSig (espace de noms et element racine). */
    static boolean estSignatureXmlDsig(File fichier) {
        // Only the first start element is read; if it is not ds:Signature in the XMLDSig
        // namespace, or parsing or reading fails, the answer is false.
        XMLStreamReader lecteur = null;
        InputStream flux = null;
        try {
            XMLInputFactory fabrique = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off before the reader is created, so
            // the document cannot load outside resources.
            fabrique.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            fabrique.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            flux = new BufferedInputStream(new FileInputStream(fichier));
            lecteur = fabrique.createXMLStreamReader(flux);
            while (lecteur.hasNext()) {
                if (lecteur.next() == XMLStreamConstants.START_ELEMENT) {
                    return RACINE_SIGNATURE.equals(lecteur.getLocalName())
                            && ESPACE_NOMS_XMLDSIG.equals(lecteur.getNamespaceURI());
                }
            }
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "XML non reconnu comme signature : "
                    + fichier.getName() + " (" + e.getMessage() + ")", SelectionDossierApplet.class);
        } finally {
            // Closing the StAX reader does not close the underlying stream, so the stream is
            // closed separately.
            if (lecteur != null) {
                try {
                    lecteur.close();
                } catch (XMLStreamException e) {
                    // rien a faire
                }
            }
            if (flux != null) {
                try {
                    flux.close();
                } catch (IOException e) {
                    // rien a faire
                }
            }
        }
        // Also reached for a document that has no element at all.
        return false;
    }

    /**
     * Elements ignores sans les signaler : noms commencant par ".", fichiers systeme (thumbs.db,
     * desktop.ini, .ds_store), liens symboliques et elements caches.
     */
    private static boolean estIgnoreSilencieusement(File element) {
        // The dot test also covers ".ds_store"; the set only adds thumbs.db and desktop.ini in any
        // case.
        String nom = element.getName();
        if (nom.startsWith(".") || NOMS_IGNORES.contains(nom.toLowerCase(Locale.ROOT))) {
            return true;
        }
        try {
            // toPath can throw InvalidPathException for a name the platform path cannot hold; such
            // an element is then judged by isHidden alone.
            if (Files.isSymbolicLink(element.toPath())) {
                return true;
            }
        } catch (RuntimeException e) {
            // chemin non representable : l'element n'est pas ignore pour autant.
        }
        return element.isHidden();
    }

    /** Raison d'exclusion (extension permise, interdite, profondeur, encodage, fichier vide), ou null. */
    private static String raisonExclusion(File fichier, String cheminRelatif, int profondeur, Criteres criteres) {
        // The first matching rule wins, so an empty file with a forbidden extension reports
        // EXTENSION_INTERDITE, not VIDE.
        String nom = fichier.getName();
        int point = nom.lastIndexOf('.');
        // The extension follows the last dot: "archive.tar.gz" gives "gz", and "README" gives an
        // empty string, which fails any non-empty allowed list.
        String extension = point >= 0 ? nom.substring(point + 1).toLowerCase(Locale.ROOT) : "";

        if (!criteres.extensions.isEmpty() && !criteres.extensions.contains(extension)) {
            return RAISON_EXTENSION;
        }
        // un fichier sans extension n'est jamais interdit.
        if (extension.length() > 0 && criteres.extensionsInterdites.contains(extension)) {
            return RAISON_EXTENSION_INTERDITE;
        }
        // With the default 3, "a/b/f.txt" has depth 3 and passes, while "a/b/c/f.txt" has depth 4
        // and is refused.
        if (profondeur > criteres.profondeurMax) {
            return RAISON_PROFONDEUR;
        }
        // Folder names are checked too, so one character missing from the charset anywhere in the
        // path excludes the file; a fresh encoder is taken each time because CharsetEncoder keeps
        // state.
        for (String segment : cheminRelatif.split("/")) {
            if (!criteres.encodage.newEncoder().canEncode(segment)) {
                return RAISON_NOM_ISO;
            }
        }
        // File.length also returns 0 for a file that no longer exists, so a file removed since the
        // listing is reported as VIDE.
        if (fichier.length() == 0) {
            return RAISON_VIDE;
        }
        return null;
    }

    private static String normaliser(String nom) {
        return Normalizer.normalize(nom, Normalizer.Form.NFC);
    }

    /** Tri naturel : nombres compares par valeur sans les zeros de tete, lettres sans tenir compte de la casse. */
    static final Comparator<File> ORDRE_NATUREL = new Comparator<File>() {

        // "img2" sorts before "img10": after the equal "img", the digit runs "2" and "10" differ
        // in length (1 against 2), so the result is -1.
        @Override
        public int compare(File fichierA, File fichierB) {
            String na = fichierA.getName();
            String nb = fichierB.getName();
            int ia = 0;
            int ib = 0;
            while (ia < na.length() && ib < nb.length()) {
                char ca = na.charAt(ia);
                char cb = nb.charAt(ib);
                if (Character.isDigit(ca) && Character.isDigit(cb)) {
                    int debutA = ia;
                    int debutB = ib;
                    while (ia < na.length() && Character.isDigit(na.charAt(ia))) {
                        ia++;
                    }
                    while (ib < nb.length() && Character.isDigit(nb.charAt(ib))) {
                        ib++;
                    }
                    // The regex drops leading zeros but keeps at least one digit, so "007" becomes
                    // "7" and "000" becomes "0".
                    String chiffresA = na.substring(debutA, ia).replaceFirst("^0+(?=.)", "");
                    String chiffresB = nb.substring(debutB, ib).replaceFirst("^0+(?=.)", "");
                    // Equal-length digit strings compare in string order, which matches numeric
                    // order and cannot overflow for long runs.
                    int comparaison = chiffresA.length() != chiffresB.length()
                            ? chiffresA.length() - chiffresB.length() : chiffresA.compareTo(chiffresB);
                    if (comparaison != 0) {
                        return comparaison;
                    }
                } else {
                    int comparaison = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                    if (comparaison != 0) {
                        return comparaison;
                    }
                    ia++;
                    ib++;
                }
            }
            // When one name is a prefix of the other, the shorter remainder sorts first: "abc"
            // before "abcd".
            int reste = (na.length() - ia) - (nb.length() - ib);
            // Ties such as "f007" against "f7", or "A" against "a", fall back to the
            // case-sensitive compareTo, so distinct names never compare as equal.
            return reste != 0 ? reste : na.compareTo(nb);
        }
    };

    /**
     * Logs only: counts per reason, for example {EXTENSION=2, VIDE=1}, one line per ignored path
     * and per signature, then the totals; the result is not affected.
     */
    private void journaliserResume(ResultatParcours parcours) {
        Map<String, Integer> parRaison = new LinkedHashMap<String, Integer>();
        for (String raison : parcours.ignores.values()) {
            Integer nombre = parRaison.get(raison);
            parRaison.put(raison, nombre == null ? 1 : nombre + 1);
        }
        for (Map.Entry<String, String> ignore : parcours.ignores.entrySet()) {
            LogManager.getInstance().afficherMessageInfo(
                    PREFIXE_LOG + "ignore (" + ignore.getValue() + ") : " + ignore.getKey(), getClass());
        }
        for (SignatureXml signature : parcours.signatures) {
            LogManager.getInstance().afficherMessageInfo(
                    PREFIXE_LOG + "signature : " + signature.cheminRelatif + " -> " + signature.fichierSigne,
                    getClass());
        }
        LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + parcours.fichiers.size()
                + " fichiers retenus, " + parcours.ignores.size() + " ignorés " + parRaison + ", "
                + parcours.signatures.size() + " signatures XML", getClass());
    }

    /* ------------------------------------------------------------------ verification */

    /**
     * Verifie la signature de chaque fichier retenu en affichant une fenetre de progression.
     * Un fichier en echec cesse d'etre retenu et est signale parmi les ignores.
     *
     * @return les resultats JSON indexes par l'entree retenue, ou null si la suite a ete annulee.
     */
    private Map<Entree, JSONObject> verifierSignatures(ResultatParcours parcours) throws Exception {
        // The verifier is built from the same params and set up in this order: init, setters, then
        // initialiser, before any file is checked.
        MpeChiffrementApplet verificateur = new MpeChiffrementApplet(params);
        verificateur.init();
        verificateur.setUrlPkcs11LibRefXml(verificateur.getParameterAvecMessage("urlPkcs11LibRefXml"));
        verificateur.setModeRestrictionRGS(false);
        verificateur.setLocale(verificateur.getParameterAvecMessage("locale"));
        verificateur.setEcraserJavaPolicy("1");
        // Any value other than the empty string, null included, enables PAdES mode.
        boolean signaturePades = !"".equals(verificateur.getParameterAvecMessage("signaturePades"));
        verificateur.initialiser(false, null, null, false, signaturePades, true,
                verificateur.getParameterAvecMessage(PARAM_URL_MODULE_VALIDATION), false);

        // total is taken before any failed file is removed, so the final log can count failures as
        // total minus verified.
        int total = parcours.fichiers.size();
        // The flag is set by the window listener on the EDT and read here between files.
        AtomicBoolean annule = new AtomicBoolean(false);
        FenetreProgression progression = FenetreProgression.ouvrir(total, annule);
        Map<Entree, JSONObject> verifications = new LinkedHashMap<Entree, JSONObject>();
        try {
            int index = 0;
            // The loop runs over a copy because failed entries are removed from parcours.fichiers
            // inside it; iterating the list itself would throw ConcurrentModificationException.
            for (Entree entree : new ArrayList<Entree>(parcours.fichiers)) {
                // Cancellation is only seen between files; the file in progress always finishes
                // first.
                if (annule.get()) {
                    LogManager.getInstance().afficherMessageInfo(
                            PREFIXE_LOG + "verification annulee par l'utilisateur apres " + index + "/" + total,
                            getClass());
                    envoyer(resultatAnnule(ANNULE_UTILISATEUR, null));
                    return null;
                }
                index++;
                progression.avancer(index, entree.fichier);
                try {
                    ReponseSignatureFichier reponse = verificateur.verifierSignatureFichier(entree.fichier,
                            identifiant, typeFichier, index);
                    // The map is keyed by the Entree object itself, which resultat and
                    // estRattachee look up later.
                    verifications.put(entree, new JSONObject(reponse, true));
                    progression.terminerFichier();
                } catch (Throwable t) {
                    // A non-null ErreurEchange marks a failure in the exchange with the server,
                    // which stops the whole run, as opposed to a failure tied to the file.
                    ErreurEchange echange = ErreurEchange.trouver(t);
                    if (echange != null) {
                        // erreur d'echange avec le serveur : toute la verification est interrompue.
                        LogManager.getInstance().afficherMessageErreur(PREFIXE_LOG
                                + "verification interrompue (" + echange.getCodeErreur() + ") sur "
                                + entree.cheminRelatif, t, getClass());
                        JOptionPane.showMessageDialog(FenetrePorteuse.parent(), MessageErreurEchange.texte(echange),
                                I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                        envoyer(resultatAnnule(ANNULE_ERREUR_RESEAU, echange.getCodeErreur()));
                        return null;
                    }
                    // erreur metier (SIGNATURE_INVALIDE) : le fichier est exclu et signale,
                    // l'utilisateur n'est pas notifie dans l'applet.
                    LogManager.getInstance().afficherMessageErreur(PREFIXE_LOG
                            + "verification en echec (" + RAISON_SIGNATURE + ") : " + entree.cheminRelatif + " : "
                            + t.getMessage(), t, getClass());
                    // The failed file leaves the kept list and is added to the ignored paths, so
                    // it appears in "ignores" and not in "fichiers".
                    parcours.fichiers.remove(entree);
                    parcours.ignores.put(entree.cheminRelatif, RAISON_SIGNATURE);
                }
            }
        } finally {
            // Runs on every exit, including both early returns, so the window is always disposed.
            progression.fermer();
        }
        // For example, 10 kept files with 8 verified gives "2 en echec".
        LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "verification terminee : "
                + verifications.size() + " fichiers verifies, " + (total - verifications.size()) + " en echec",
                getClass());
        return verifications;
    }

    /** Barre de progression de la verification ; sa fermeture demande l'annulation. */
    private static final class FenetreProgression {

        private final BarreDeProgression barre;
        private final int total;

        /**
         * DO_NOTHING_ON_CLOSE keeps the window open when the user closes it; the listener only
         * raises the cancel flag and shows a message, and fermer disposes of the window later.
         */
        private FenetreProgression(int total, final AtomicBoolean annule) {
            this.total = total;
            barre = new BarreDeProgression("Barre de progression", total);
            barre.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            barre.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    annule.set(true);
                    barre.setMessageProgressionGlobale(libelle("SELECTION_DOSSIER_ANNULATION_EN_COURS",
                            "Annulation en cours..."));
                    barre.repaint();
                }
            });
        }

        /** Construction dans le fil EDT, comme tout affichage Swing. */
        static FenetreProgression ouvrir(final int total, final AtomicBoolean annule) throws Exception {
            // The one-slot array carries the window out of the anonymous Runnable; invokeAndWait
            // returns only after it is built, and it throws when called from the EDT itself.
            final FenetreProgression[] fenetre = new FenetreProgression[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    fenetre[0] = new FenetreProgression(total, annule);
                }
            });
            return fenetre[0];
        }

        /**
         * Resets the per-file bar to one step for the new file and writes its position, name and
         * size.
         */
        void avancer(final int index, final File fichier) {
            afficher(new Runnable() {
                @Override
                public void run() {
                    barre.setMessageProgressionTraitementFichier("Fichier " + index + "/" + total + " : "
                            + fichier.getName() + " (" + TailleFichier.formater(fichier.length()) + ")");
                    barre.initialiserFichier(1);
                    barre.reinitialiserProgressionGlobale();
                    barre.setMessageProgressionGlobale(I18nUtil.get("VERIFICATION_SIGNATURE_EN_COURS"));
                }
            });
        }

        /**
         * Called only after a successful check, so failed files never advance either bar.
         */
        void terminerFichier() {
            afficher(new Runnable() {
                @Override
                public void run() {
                    barre.incrementerProgressionGlobale();
                    barre.incrementerProgressionTraitementFichier();
                }
            });
        }

        /** Les mises a jour passent toujours par le fil EDT. */
        private static void afficher(Runnable action) {
            // Runs directly when already on the EDT, because invokeAndWait cannot be used there;
            // any failure only skips the display update.
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    action.run();
                } else {
                    SwingUtilities.invokeAndWait(action);
                }
            } catch (Exception e) {
                LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "mise a jour de la progression ignoree : "
                        + e, SelectionDossierApplet.class);
            }
        }

        /**
         * invokeLater returns at once, so closing never blocks the verification thread.
         */
        void fermer() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    barre.dispose();
                }
            });
        }
    }

    /* ------------------------------------------------------------------ resultat */

    static JSONObject resultat(File racine, ResultatParcours parcours, Map<Entree, JSONObject> verifications,
            boolean signatureRequise, String identifiant) throws JSONException {
        // Builds the full listing: header, "annule" false, a null "raison", then "racine",
        // "fichiers", "ignores" and "signatures", each list in the order the walk and verification
        // produced.
        JSONObject resultat = entete(identifiant);
        resultat.put("annule", false);
        resultat.put("raison", JSONObject.NULL);

        JSONObject jsonRacine = new JSONObject();
        jsonRacine.put("chemin", racine.getAbsolutePath());
        jsonRacine.put("nom", normaliser(racine.getName()));
        resultat.put("racine", jsonRacine);

        JSONArray fichiers = new JSONArray();
        for (Entree entree : parcours.fichiers) {
            JSONObject fichier = new JSONObject();
            if (verifications != null && verifications.containsKey(entree)) {
                // reprend toutes les cles du resultat de verification.
                JSONObject verification = verifications.get(entree);
                // getNames returns null for an object with no keys, which is replaced by an empty
                // array.
                for (String cle : JSONObject.getNames(verification) != null
                        ? JSONObject.getNames(verification) : new String[0]) {
                    fichier.put(cle, verification.get(cle));
                }
            } else {
                // fichier non verifie : pas d'informations de signature.
                fichier.put("infosSignatures", JSONObject.NULL);
                fichier.put("cheminSignatureXML", "");
            }
            // These keys are written after the copied verification keys, so they override any keys
            // with the same name.
            fichier.put("cheminRelatif", entree.cheminRelatif);
            fichier.put("cheminFichier", entree.fichier.getAbsolutePath());
            fichier.put("taille", entree.taille);
            fichiers.put(fichier);
        }
        resultat.put("fichiers", fichiers);

        JSONArray ignores = new JSONArray();
        for (Map.Entry<String, String> ignore : parcours.ignores.entrySet()) {
            JSONObject entree = new JSONObject();
            entree.put("cheminRelatif", ignore.getKey());
            entree.put("raison", ignore.getValue());
            ignores.put(entree);
        }
        resultat.put("ignores", ignores);

        JSONArray signatures = new JSONArray();
        for (SignatureXml signature : parcours.signatures) {
            JSONObject entree = new JSONObject();
            entree.put("cheminRelatif", signature.cheminRelatif);
            entree.put("fichierSigne", signature.fichierSigne);
            // Always false when signatures were not required, whatever the files contain.
            entree.put("rattachee", signatureRequise && estRattachee(signature, parcours, verifications));
            signatures.put(entree);
        }
        resultat.put("signatures", signatures);
        return resultat;
    }

    /** Vrai ssi le fichier signe a survecu a la verification et la signature lui appartient. */
    private static boolean estRattachee(SignatureXml signature, ResultatParcours parcours,
            Map<Entree, JSONObject> verifications) {
        // Only the first kept entry with the signed path is checked; the signature counts as
        // attached when that entry's cheminSignatureXML resolves to the same absolute file; a file
        // removed after a failed check is no longer found, so false.
        if (verifications == null) {
            return false;
        }
        for (Entree entree : parcours.fichiers) {
            if (!entree.cheminRelatif.equals(signature.fichierSigne)) {
                continue;
            }
            JSONObject verification = verifications.get(entree);
            String chemin = verification != null ? verification.optString("cheminSignatureXML", "") : "";
            return chemin.length() > 0
                    && new File(chemin).getAbsoluteFile().equals(signature.fichier.getAbsoluteFile());
        }
        return false;
    }

    private JSONObject resultat(File racine, ResultatParcours parcours, Map<Entree, JSONObject> verifications,
            boolean signatureRequise) throws JSONException {
        // Supplies the identifiant field to the static builder.
        return resultat(racine, parcours, verifications, signatureRequise, identifiant);
    }

    /**
     * Builds the short cancellation result: header, "annule" true, the reason, and "code" only
     * when one is given, as for a network error.
     */
    private JSONObject resultatAnnule(String raison, String code) throws JSONException {
        JSONObject resultat = entete(identifiant);
        resultat.put("annule", true);
        resultat.put("raison", raison);
        if (code != null) {
            resultat.put("code", code);
        }
        return resultat;
    }

    /**
     * Shared header of every result; a null identifiant leaves the key out, since org.json drops
     * keys put with null.
     */
    private static JSONObject entete(String identifiant) throws JSONException {
        JSONObject resultat = new JSONObject();
        resultat.put("action", ACTION);
        resultat.put("version", VERSION_FORMAT);
        resultat.put("identifiant", identifiant);
        return resultat;
    }

    /** Le JSON est transporte en UTF-8 encode en Base64. */
    static String encoder(JSONObject resultat) {
        // Uses the standard Base64 alphabet with padding, applied to the UTF-8 bytes of the JSON
        // text.
        return Base64.getEncoder().encodeToString(resultat.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The outer message is not encoded: it names the JavaScript callback and repeats the
     * identifiant next to the Base64 result, then goes out through appellerSrv.
     */
    private void envoyer(JSONObject resultat) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("methodeJavascriptRenvoiResultat", methodeJavascriptRenvoiResultat);
        message.put("identifiant", identifiant);
        String encode = encoder(resultat);
        message.put("resultat", encode);
        LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "envoi du resultat (" + encode.length()
                + " caracteres en base64, annule=" + resultat.optBoolean("annule") + ")", getClass());
        appellerSrv(false, message);
    }

    /**
     * Falls back to the given text when the bundle returns null, returns a value starting with
     * "@@", or throws.
     */
    private static String libelle(String cle, String parDefaut) {
        try {
            String libelle = I18nUtil.get(BUNDLE, cle);
            if (libelle == null || libelle.startsWith("@@")) {
                return parDefaut;
            }
            return libelle;
        } catch (RuntimeException e) {
            return parDefaut;
        }
    }
}
