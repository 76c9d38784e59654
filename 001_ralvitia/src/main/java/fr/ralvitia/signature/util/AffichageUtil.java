/*
 * Turns an envelope type and lot number into a folder name or a localized label, and turns the
 * size of a file, a file list or a text into a readable size string. Every size path goes through
 * getMessageTaille, which picks the unit and rounds with Util.arrondir, taking unit names from
 * I18nUtil; the class holds no state and all its members are static.
 */
package fr.ralvitia.signature.util;

import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.JaxbReponsesAnnonceUtil;
import fr.ralvitia.signature.commun.util.Util;

import java.io.File;
import java.util.List;

/**
 * Classe qui reference l'affichage
 * 
 * 
 */

public abstract class AffichageUtil {

    /** Permet d'afficher le type d'enveloppe */
    public static String getTypeEnvNomRepertoire(final int typeEnveloppe, final int numeroLot) {
        // Type 1 ignores the lot number, so (1, 5) still gives "Candidature".
        if (typeEnveloppe == 1) {
            return "Candidature";
        } else if (typeEnveloppe == 2 && numeroLot == 0) {
            return "Offre";
        } else if (typeEnveloppe == 2 && numeroLot > 0) {
            // For example, (2, 3) gives "Offre_Lot_3".
            return "Offre_Lot_" + numeroLot;
        } else if (typeEnveloppe == 3 && numeroLot == 0) {
            return "Anonymat";
        } else if (typeEnveloppe == 3 && numeroLot > 0) {
            return "Anonymat_Lot_" + numeroLot;
        } else if (typeEnveloppe == 4 && numeroLot == 0) {
            return "OffreTechnique";
        } else if (typeEnveloppe == 4 && numeroLot > 0) {
            return "OffreTechnique_Lot_" + numeroLot;
        }
        // Reached for types other than 1 to 4 and for negative lot numbers.
        return "Indetermine";
    }

    /**
     * Permet d'afficher le type enveloppe et le lot en cas d'allotissement
     */
    public static String getMessageTypeEnveloppeEtNumeroLot(final JaxbReponsesAnnonceUtil.FichierBloc fichierBloc) {
        // fichierBloc must not be null.
        return getMessageTypeEnveloppeEtNumeroLot(fichierBloc.getTypeEnveloppe(), fichierBloc.getNumeroLot());
    }

    /**
     * Permet d'afficher le type enveloppe et le lot en cas d'allotissement
     */
    public static String getMessageTypeEnveloppeEtNumeroLot(final int typeEnveloppe, final int numeroLot) {
        if (typeEnveloppe == 1) {
            return I18nUtil.get("ENVELOPPE_CANDIDATURE");
        } else if (typeEnveloppe == 2 && numeroLot == 0) {
            return I18nUtil.get("ENVELOPPE_OFFRE");
        } else if (typeEnveloppe == 2 && numeroLot > 0) {
            return I18nUtil.get("ENVELOPPE_OFFRE") + " " + I18nUtil.get("LOT") + " " + numeroLot;
        } else if (typeEnveloppe == 3 && numeroLot == 0) {
            return I18nUtil.get("ENVELOPPE_ANONYMAT");
        } else if (typeEnveloppe == 3 && numeroLot > 0) {
            return I18nUtil.get("ENVELOPPE_ANONYMAT") + " " + I18nUtil.get("LOT") + " " + numeroLot;
        }
        // Type 4 is not handled here, so it gets an empty label, unlike in
        // getTypeEnvNomRepertoire.
        return "";
    }

    public static String getMessageTailleFichier(final File fichier) {
        // File.length returns 0 for a file that does not exist, so such a file shows as 0 bytes.
        return AffichageUtil.getMessageTaille(fichier.length());

    }

    public static String getMessageTailleTexte(final String texte) {
        // Counts characters, not encoded bytes.
        return AffichageUtil.getMessageTaille(texte.length());

    }

    public static String getMessageTailleFichier(final List<File> fichiers) {
        // An empty list leaves the total at 0 and is shown in bytes.
        long tailleTotale = 0;
        for (final File fichier : fichiers) {
            tailleTotale += fichier.length();
        }
        return AffichageUtil.getMessageTaille(tailleTotale);
    }

    public static String getMessageTaille(final long taille) {
        // The thresholds are decimal (1000, 1000000, ...) but the divisions use 1024. For example,
        // 1000 bytes is shown in kilo-octets as 1000/1024 = 0.98.
        final int unKiloOctet = 1024;
        // Negative values also fall into this branch and are printed as they are.
        if (taille < 1000) {
            return taille + " " + I18nUtil.get("OCTETS");
        } else if (taille < 1000000) {
            final double ko = (double) taille / unKiloOctet;
            return Util.arrondir(ko, 2) + " " + I18nUtil.get("ABBR_KILO_OCTETS");
        } else if (taille < 1000000000) {
            // For example, 1,500,000 bytes gives 1500000/1024/1024 = 1.43.
            final double mo = (double) taille / unKiloOctet / unKiloOctet;
            return Util.arrondir(mo, 2) + " " + I18nUtil.get("ABBR_MEGA_OCTETS");
        } else {
            // For example, 2,000,000,000 bytes gives 2000000000/1024/1024/1024 = about 1.86.
            final double go = (double) taille / unKiloOctet / unKiloOctet / unKiloOctet;
            return Util.arrondir(go, 2) + " " + I18nUtil.get("ABBR_GIGA_OCTETS");
        }
    }
}
