package fr.ralvitia.signature.util;

import fr.ralvitia.signature.applet.mpe.infos.AbstractFichier;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.http.HttpRequest;
import fr.ralvitia.signature.logging.LogManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Dépôt des blocs chiffrés de la réponse : un formulaire multipart par bloc, en POST à l'URL de
 * dépôt, avec les champs "uid", "identifiant", "typeEnveloppe", "numeroLot", "index",
 * "typeFichier", "numeroBloc" et le contenu du bloc (Base64) comme fichier "bloc".
 */
public final class MpeTransfertUtil {

    private MpeTransfertUtil() {
    }

    /**
     * @param numeroBloc numéro du bloc, à partir de 1.
     * @return la réponse du serveur ("OK" quand le bloc est reçu).
     */
    public static String envoyerBlocChiffre(String urlDepot, String uid, AbstractFichier fichier, int numeroBloc, String contenuBase64)
            throws TransfertExecutionException {
        LogManager.getInstance().afficherMessageInfo("Envoi du bloc " + numeroBloc + " de la pièce " + fichier.getIdentifiant(), MpeTransfertUtil.class);
        try {
            HttpRequest requete = new HttpRequest(new URL(urlDepot), true);
            requete.ajouterContenu("uid", uid);
            requete.ajouterContenu("identifiant", fichier.getIdentifiant());
            requete.ajouterContenu("typeEnveloppe", fichier.getTypeEnveloppe());
            requete.ajouterContenu("numeroLot", fichier.getNumeroLot());
            requete.ajouterContenu("index", fichier.getIndex());
            requete.ajouterContenu("typeFichier", fichier.getTypeFichier());
            requete.ajouterContenu("numeroBloc", numeroBloc);
            requete.ajouterFichier("bloc", "bloc" + numeroBloc, contenuBase64.getBytes(StandardCharsets.US_ASCII));
            try (InputStream reponse = requete.envoyer()) {
                return IOUtils.toString(reponse, StandardCharsets.UTF_8).trim();
            } finally {
                requete.deconnecter();
            }
        } catch (Exception e) {
            throw new TransfertExecutionException("Echec de l'envoi du bloc " + numeroBloc + " à " + urlDepot + " : " + e.getMessage(), e);
        }
    }
}
