package fr.ralvitia.signature.client;

import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.logging.LogManager;

/**
 * Formulation, en francais, de l'erreur de communication avec le serveur.
 *
 * Le libelle cite un code et une heure, et une reference si elle existe.
 *
 * Les erreurs qui n'ont pas été etiquetees comme erreurs d'echange gardent leur message.
 */
public final class MessageErreurEchange {

    private static final String BUNDLE = "intelsign";
    private static final String CLE_MESSAGE = "ERREUR_ECHANGE_SERVEUR";
    private static final String CLE_REFERENCE = "ERREUR_ECHANGE_SERVEUR_REFERENCE";

    private static final String MESSAGE_PAR_DEFAUT = "Une erreur est survenue lors de la communication avec la plateforme.\n"
        + "Code : {code} – {heure}{reference}\n"
        + "Veuillez réessayer. Si le problème persiste, contactez le support en indiquant ce code.";

    private static final String REFERENCE_PAR_DEFAUT = "\nRéférence : {reference}";

    private MessageErreurEchange() {
    }

    /**
     * @param erreur l'erreur survenue.
     * @param messageActuel renvoye tel quel quand l'erreur n'est pas une erreur d'échange.
     * @return le message a presenter dans la fenetre d'erreur.
     */
    public static String pour(Throwable erreur, String messageActuel) {
        // A null result means the error is not an exchange error, and the caller's message is kept
        // unchanged.
        ErreurEchange echange = ErreurEchange.trouver(erreur);
        if (echange == null) {
            return messageActuel;
        }

        String texte = texte(echange);
        LogManager.getInstance().afficherMessageInfo(
            "Fenetre d'erreur affichee avec le code " + echange.getCodeErreur()
                + (echange.getIdBlocage() != null ? " (reference " + echange.getIdBlocage() + ")" : ""),
            MessageErreurEchange.class
        );
        return texte;
    }

    /**
     * When idBlocage is null, {reference} becomes "". Example: code "E42", heure "14:05",
     * reference "B7" give "Code : E42 – 14:05\nRéférence : B7". The code and heure values must be
     * non-null, since String.replace rejects null.
     */
    public static String texte(ErreurEchange erreur) {
        String reference = "";
        if (erreur.getIdBlocage() != null) {
            reference = libelle(CLE_REFERENCE, REFERENCE_PAR_DEFAUT)
                .replace("{reference}", erreur.getIdBlocage());
        }

        return libelle(CLE_MESSAGE, MESSAGE_PAR_DEFAUT)
            .replace("{code}", erreur.getCodeErreur())
            .replace("{heure}", erreur.getHeure())
            .replace("{reference}", reference);
    }

    /**
     * Renvoie le libelle traduit, ou le texte par defaut si la cle est absente
     * ou si l'I18n echoue.
     */
    private static String libelle(String cle, String parDefaut) {
        try {
            String libelle = I18nUtil.get(BUNDLE, cle);
            // A label that is null or starts with "@@" counts as absent and falls back to the
            // default text.
            if (libelle == null || libelle.startsWith("@@")) {
                return parDefaut;
            }
            return libelle;
        } catch (RuntimeException e) {
            return parDefaut;
        }
    }
}
