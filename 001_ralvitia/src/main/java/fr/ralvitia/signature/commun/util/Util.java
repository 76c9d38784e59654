package fr.ralvitia.signature.commun.util;

import fr.ralvitia.signature.commun.securite.provider.TypeProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

public final class Util {

    private Util() {
    }

    public static boolean estVide(String valeur) {
        return valeur == null || valeur.isEmpty();
    }

    /**
     * Magasin de clés du système : celui de Windows, le trousseau de macOS, et ailleurs un fichier
     * PKCS#12 choisi par l'utilisateur.
     */
    public static TypeProvider determinerProvider() {
        String nomOs = System.getProperty("os.name", "");
        if (nomOs.startsWith("Windows")) {
            return TypeProvider.MSCAPI;
        } else if (nomOs.startsWith("Mac")) {
            return TypeProvider.APPLE;
        }
        return TypeProvider.PKCS12;
    }

    /**
     * @return true si la version majeure de Java est au moins celle donnée.
     */
    public static boolean verifierJavaVersion(int minimum) {
        return Runtime.version().feature() >= minimum;
    }

    public static String formaterDate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * @return la date d'un texte ISO 8601 (2024-05-03T10:15:30+02:00), null s'il est illisible.
     */
    public static Date convertirISO8601DateTime(String date) {
        try {
            return DatatypeConverter.parseDateTime(date).getTime();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static double arrondir(double valeur, int decimales) {
        return BigDecimal.valueOf(valeur).setScale(decimales, RoundingMode.HALF_UP).doubleValue();
    }
}
