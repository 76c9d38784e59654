/*
 * Decides whether a chosen file lies on a network share, an online-storage drive or a URI-style
 * path; blocageDemande reads the bloquerFichiersReseau parameter that turns the check on.
 * raisonEmplacementReseau first checks textual forms (URI, UNC). On Windows only, it then inspects
 * the drive through FileSystemView and the NIO FileStore, caching the verdict per drive letter for
 * the life of the process. message builds the user-facing text listing file names, preferring the
 * localized label and falling back to built-in French text.
 */
package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

/**
 * Detection des fichiers choisis sur un emplacement non local : lecteur reseau,
 * lecteur en ligne (Google Drive, Dropbox, ...), chemin UNC ou chemin au format
 * URI.
 *
 * Si l'analyse d'un lecteur echoue, le fichier est considere comme local.
 */
public final class EmplacementFichier {

    public static final String PARAM_BLOQUER_FICHIERS_RESEAU = "bloquerFichiersReseau";

    private static final String BUNDLE = "intelsign";

    private static final Pattern URI = Pattern.compile("(?i)(^|[\\\\/])[a-z][a-z0-9+.-]+:[\\\\/]");
    private static final Pattern LETTRE_LECTEUR = Pattern.compile("^([A-Za-z]):");
    /**
     * Matched against the drive's type description, in French (with or without accent), English or
     * German.
     */
    private static final Pattern TYPE_RESEAU = Pattern.compile("(?i)r[\u00e9e]seau|network|netzwerk");
    private static final Pattern LECTEUR_EN_LIGNE = Pattern.compile(
        "(?i)google ?drive|drivefs|dropbox|box drive|nextcloud|sharepoint");

    private static final boolean WINDOWS =
        System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    /**
     * Maps a drive letter to its reason, with an empty string marking a local drive; later calls
     * for a cached letter skip the analysis and its log line.
     */
    private static final Map<String, String> LECTEURS = new ConcurrentHashMap<String, String>();

    private static final String MESSAGE_UN =
        "Le fichier suivant se trouve sur un emplacement r\u00e9seau ou un lecteur en ligne et ne peut pas \u00eatre utilis\u00e9 :\n"
        + "{fichiers}\n\nCopiez-le dans un dossier de votre ordinateur, puis s\u00e9lectionnez-le \u00e0 nouveau.";
    private static final String MESSAGE_PLUSIEURS =
        "Les fichiers suivants se trouvent sur un emplacement r\u00e9seau ou un lecteur en ligne et ne peuvent pas \u00eatre utilis\u00e9s :\n"
        + "{fichiers}\n\nCopiez-les dans un dossier de votre ordinateur, puis s\u00e9lectionnez-les \u00e0 nouveau.";

    private EmplacementFichier() {
    }

    /**
     * Le blocage n'est actif que si le parametre bloquerFichiersReseau vaut
     * "true" (sans tenir compte de la casse ni des espaces).
     */
    public static boolean blocageDemande(String valeurParametre) {
        return valeurParametre != null && "true".equalsIgnoreCase(valeurParametre.trim());
    }

    /**
     * Raison technique (log) si le fichier est sur un emplacement reseau ou un
     * lecteur en ligne ; null s'il est local ou si l'analyse est impossible.
     */
    public static String raisonEmplacementReseau(File fichier) {
        if (fichier == null) {
            return null;
        }
        String chemin = fichier.getPath();
        String cheminAbsolu = fichier.getAbsolutePath();
        // Both the path as given and its absolute form are tested, and a "file:" anywhere in the
        // absolute path also counts as URI form.
        if (URI.matcher(chemin).find()
            || URI.matcher(cheminAbsolu).find()
            || cheminAbsolu.toLowerCase(Locale.ROOT).contains("file:")) {
            return "chemin au format URI";
        }
        // UNC is checked with both separators; a path such as \\srv\share\a.pdf returns here
        // before any drive analysis.
        if (cheminAbsolu.startsWith("\\\\") || cheminAbsolu.startsWith("//")) {
            return "chemin UNC (partage reseau)";
        }
        if (WINDOWS) {
            Matcher lettre = LETTRE_LECTEUR.matcher(cheminAbsolu);
            if (lettre.find()) {
                // Upper-casing makes c: and C: share one cache entry; an empty reason maps to
                // null, meaning local.
                String raison = raisonLecteur(lettre.group(1).toUpperCase(Locale.ROOT));
                return raison.isEmpty() ? null : raison;
            }
        }
        return null;
    }

    private static String raisonLecteur(String lettre) {
        String raison = LECTEURS.get(lettre);
        if (raison == null) {
            raison = analyserLecteur(lettre);
            LECTEURS.put(lettre, raison);
        }
        return raison;
    }

    private static String analyserLecteur(String lettre) {
        File racine = new File(lettre + ":\\");
        String type = "";
        String nom = "";
        String volume = "";
        // The two probes fail independently: if FileSystemView throws, the FileStore name and type
        // can still reveal an online drive.
        try {
            FileSystemView vue = FileSystemView.getFileSystemView();
            type = valeur(vue.getSystemTypeDescription(racine));
            nom = valeur(vue.getSystemDisplayName(racine));
        } catch (RuntimeException ignoree) {
            // type et nom restent vides
        }
        try {
            FileStore stockage = Files.getFileStore(racine.toPath());
            volume = valeur(stockage.name()) + " " + valeur(stockage.type());
        } catch (Exception ignoree) {
            // detection par type systeme seulement
        }

        String raison = "";
        // Network evidence wins over online-drive evidence. A display name holding a double
        // backslash, as a UNC server name does, also counts as network.
        if (TYPE_RESEAU.matcher(type).find() || nom.contains("\\\\")) {
            raison = "lecteur reseau " + lettre + ":";
        } else if (LECTEUR_EN_LIGNE.matcher(type + " " + nom + " " + volume).find()) {
            raison = "lecteur en ligne " + lettre + ":";
        }
        LogManager.getInstance().afficherMessageInfo(
            "Lecteur " + lettre + ": type=[" + type + "] nom=[" + nom + "] volume=[" + volume.trim()
                + "] => " + (raison.isEmpty() ? "local" : raison),
            EmplacementFichier.class);
        return raison;
    }

    private static String valeur(String texte) {
        return texte != null ? texte : "";
    }

    /**
     * Each name goes on its own line as "  - name". Exactly one file selects the singular text;
     * any other count, including 0, selects the plural.
     */
    public static String message(List<File> fichiers) {
        StringBuilder liste = new StringBuilder();
        for (File fichier : fichiers) {
            if (liste.length() > 0) {
                liste.append('\n');
            }
            liste.append("  - ").append(fichier.getName());
        }
        boolean un = fichiers.size() == 1;
        String modele = libelle(un ? "FICHIER_EMPLACEMENT_RESEAU" : "FICHIERS_EMPLACEMENT_RESEAU",
            un ? MESSAGE_UN : MESSAGE_PLUSIEURS);
        return modele.replace("{fichiers}", liste.toString());
    }

    private static String libelle(String cle, String parDefaut) {
        try {
            String libelle = I18nUtil.get(BUNDLE, cle);
            // The built-in text is used when the bundle returns null, returns a value starting
            // with @@, or throws.
            return libelle == null || libelle.startsWith("@@") ? parDefaut : libelle;
        } catch (RuntimeException absente) {
            return parDefaut;
        }
    }
}
