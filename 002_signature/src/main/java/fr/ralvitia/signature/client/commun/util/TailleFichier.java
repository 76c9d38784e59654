package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;

/**
 * Mise en forme d'une taille de fichier.
 */
public final class TailleFichier {

    private TailleFichier() {
    }

    /**
     * Formate une taille en octets en chaine lisible, en kilo/mega/giga-octets pour les
     * tailles importantes.
     * @param octets taille en octets.
     * @return chaine formatee.
     */
    public static String formater(final long octets) {
        // Thresholds are decimal but divisors are binary. 999999 gives 976.56 kilo, and 1500000
        // gives 1.43 mega.
        if (octets < 1000) {
            return octets + " " + I18nUtil.get("OCTETS");
        }
        if (octets < 1000 * 1000) {
            return Util.arrondir(octets / 1024d, 2) + " " + I18nUtil.get("ABBR_KILO_OCTETS");
        }
        if (octets < 1000 * 1000 * 1000) {
            return Util.arrondir(octets / (1024d * 1024), 2) + " " + I18nUtil.get("ABBR_MEGA_OCTETS");
        }
        return Util.arrondir(octets / (1024d * 1024 * 1024), 2) + " " + I18nUtil.get("ABBR_GIGA_OCTETS");
    }
}
