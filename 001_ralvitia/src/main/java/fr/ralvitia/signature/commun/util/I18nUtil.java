package fr.ralvitia.signature.commun.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Libellés de l'interface, lus dans les fichiers de ressources à la racine du classpath :
 * signature.properties par défaut, ou le fichier nommé. Une clé absente donne "@@clé@@".
 */
public final class I18nUtil {

    private static final String BUNDLE_PAR_DEFAUT = "signature";

    private I18nUtil() {
    }

    public static String get(String cle) {
        return get(BUNDLE_PAR_DEFAUT, cle);
    }

    public static String get(String bundle, String cle) {
        try {
            return ResourceBundle.getBundle(bundle).getString(cle);
        } catch (MissingResourceException e) {
            return "@@" + cle + "@@";
        }
    }
}
