package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.client.xml.annonce.ObjectFactory;
import fr.ralvitia.signature.client.xml.annonce.ReponseAnnonce;
import fr.ralvitia.signature.client.xml.annonce.ReponseAnnonceType;
import fr.ralvitia.signature.client.xml.annonce.ReponsesAnnonce;
import fr.ralvitia.signature.commun.securite.chiffrement.ClefIV;
import fr.ralvitia.signature.commun.util.JaxbReponsesAnnonceUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.util.AffichageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.iharder.Base64;

public abstract class JaxbReponsesAnnonceUtilClient extends JaxbReponsesAnnonceUtil {

    private static final ObjectFactory factory = new ObjectFactory();

    public static ReponsesAnnonce getReponsesAnnonceClient(String reponsesAnnonceXML, String encoding) {
        final String context = ReponsesAnnonce.class.getPackage().getName();

        // The package of ReponsesAnnonce serves as the JAXB context path. The cast below throws
        // ClassCastException if the XML root maps to another type.
        Object reponsesAnnonceObject = JAXBService.instance().getAsObject(reponsesAnnonceXML, context, encoding);

        // A null XML is logged as size 0.
        LogManager.getInstance().afficherMessageInfo("  -  Taille du XML des réponses : " + (reponsesAnnonceXML != null ? reponsesAnnonceXML.length() : 0), JaxbReponsesAnnonceUtilClient.class);

        return (ReponsesAnnonce) reponsesAnnonceObject;
    }

    public static ReponseAnnonceType.Enveloppes.Enveloppe creerEnveloppeClient(int idEnveloppe, int typeEnveloppe, int numeroLot, boolean ouverte, boolean chiffree, String statutAdmissibilite) {
        ReponseAnnonceType.Enveloppes.Enveloppe enveloppe = factory.createReponseAnnonceTypeEnveloppesEnveloppe();
        enveloppe.setIdEnveloppe(idEnveloppe);
        enveloppe.setType(typeEnveloppe);
        enveloppe.setNumLot(numeroLot);
        enveloppe.setStatutAdmissibilite(statutAdmissibilite);
        // Status codes: "CHI" or "NCH" for encryption, "OUV" or "FER" for opening.
        String statutChiffrement = chiffree ? "CHI" : "NCH";
        enveloppe.setStatutChiffrement(statutChiffrement);
        String statutOuverture = ouverte ? "OUV" : "FER";
        enveloppe.setStatutOuverture(statutOuverture);
        return enveloppe;
    }

    public static ReponseAnnonce creerReponseAnnonceClient() {
        ReponseAnnonce reponseAnnonce = factory.createReponseAnnonce();
        // An empty envelope container is attached so callers can add envelopes without a null
        // check.
        final ReponseAnnonceType.Enveloppes enveloppes = factory.createReponseAnnonceTypeEnveloppes();
        reponseAnnonce.setEnveloppes(enveloppes);
        return reponseAnnonce;
    }

    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier creerFichierClient(Integer idFichier, String nomFichier, int tailleFichier, int nombreBlocs) {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichier = factory.createReponseAnnonceTypeEnveloppesEnveloppeFichier();
        fichier.setIdFichier(idFichier);
        fichier.setNom(nomFichier);
        fichier.setTailleEnClair(tailleFichier);
        // The block count is written both on the file and on its block container. Both must hold
        // the same value.
        fichier.setNbrBlocsChiffrement(nombreBlocs);
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement blocsChiffrement = factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement();
        blocsChiffrement.setNbrBlocs(nombreBlocs);
        fichier.setBlocsChiffrement(blocsChiffrement);
        return fichier;
    }


    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement creerBlocChiffrementClient(boolean chiffree, String empreinte, Integer tailleEnClair, Integer tailleApresChiffrement, int numeroBloc) {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement = factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement();
        blocChiffrement.setEmpreinte(empreinte);
        String statutChiffrement = chiffree ? "CHI" : "NCH";
        blocChiffrement.setStatutChiffrement(statutChiffrement);
        blocChiffrement.setTailleEnClair(tailleEnClair);
        blocChiffrement.setTailleApresChiffrement(tailleApresChiffrement);
        blocChiffrement.setNumOrdre(numeroBloc);
        return blocChiffrement;
    }

    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement creerBlocChiffrementClient(boolean chiffree, Integer tailleApresChiffrement, int numeroBloc, String idBloc, ClefIV clefIv) throws Exception {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement = factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement();
        try {
            String statutChiffrement = chiffree ? "CHI" : "NCH";
            blocChiffrement.setStatutChiffrement(statutChiffrement);
            blocChiffrement.setTailleApresChiffrement(tailleApresChiffrement);
            blocChiffrement.setNumOrdre(numeroBloc);
            blocChiffrement.setNomBloc(idBloc);


            // Key, IV and certificate are each Base64 encoded and wrapped in key, iv and
            // certificate tags, in that order. A null clefIv or certificate throws
            // NullPointerException, which reaches the caller.
            String data = "<key>" + Base64.encodeBytes(clefIv.getClef()) + "</key>" +
                    "<iv>" + Base64.encodeBytes(clefIv.getIv()) + "</iv>" +
                    "<certificate>" + Base64.encodeBytes(clefIv.getCertificat().getEncoded()) + "</certificate>";
            blocChiffrement.setData(data);

        } catch (Exception e) {
            throw e;
        }
        return blocChiffrement;
    }


    public static Map<Integer, List<FichierBloc>> extraireFichierBlocChiffrementsClient(final ReponsesAnnonce reponsesAnnonce, Set<Integer> idEnveloppes) {
        Map<Integer, List<FichierBloc>> map = new LinkedHashMap<Integer, List<FichierBloc>>();
        int indexReponseAnnonceType = 1;
        LogManager.getInstance().afficherMessageInfo("  -  Nombre de réponses : " + reponsesAnnonce.getReponseAnnonce().size(), JaxbReponsesAnnonceUtilClient.class);
        for (final ReponseAnnonceType reponseAnnonceType : reponsesAnnonce.getReponseAnnonce()) {
            final Integer indexReponse = reponseAnnonceType.getIndexReponse();
            // A usable indexReponse replaces the running counter, and responses without one
            // continue from it. Indexes null, 5, null give 1, 5, 6.
            if (indexReponse != null && indexReponse != -1) {
                indexReponseAnnonceType = indexReponse;
            }
            LogManager.getInstance().afficherMessageInfo("  -  Traitement de la réponse : " + reponseAnnonceType.getIdReponseAnnonce(), JaxbReponsesAnnonceUtilClient.class);
            final ReponseAnnonceType.Annonce annonce = reponseAnnonceType.getAnnonce();
            final ReponseAnnonceType.OperateurEconomique operateurEconomique = reponseAnnonceType.getOperateurEconomique();
            LogManager.getInstance().afficherMessageInfo("  -  Nombre de ses enveloppes : " + reponseAnnonceType.getEnveloppes().getEnveloppe().size(), JaxbReponsesAnnonceUtilClient.class);
            for (final ReponseAnnonceType.Enveloppes.Enveloppe enveloppe : reponseAnnonceType.getEnveloppes().getEnveloppe()) {
                // A null set selects every envelope.
                if (idEnveloppes == null || (idEnveloppes != null && idEnveloppes.contains(enveloppe.getIdEnveloppe()))) {
                    LogManager.getInstance().afficherMessageInfo("  -  Traitement de l'enveloppe : " + enveloppe.getIdEnveloppe(), JaxbReponsesAnnonceUtilClient.class);
                    // Keyed by envelope id in first-seen order. The same id in several responses
                    // merges into one list, and an entry exists even when no file was found.
                    List<FichierBloc> fichierBlocs = map.get(enveloppe.getIdEnveloppe());
                    if (fichierBlocs == null) {
                        fichierBlocs = new ArrayList<FichierBloc>();
                        map.put(enveloppe.getIdEnveloppe(), fichierBlocs);
                    }
                    List<FichierBloc> fichierBlocsTemporaire = extraireFichierBlocChiffrementsClient(annonce, enveloppe, operateurEconomique, indexReponseAnnonceType);
                    if (fichierBlocsTemporaire != null && !fichierBlocsTemporaire.isEmpty()) {
                        LogManager.getInstance().afficherMessageInfo("  -  FichiersBlocs generes : " + fichierBlocsTemporaire.size(), JaxbReponsesAnnonceUtilClient.class);
                        fichierBlocs.addAll(fichierBlocsTemporaire);
                    }
                }
            }
            // Incremented after each response, even one whose envelopes were all filtered out, so
            // later responses keep their position.
            indexReponseAnnonceType++;
        }
        return map;
    }

    /**
     * Builds one FichierBloc per file of the envelope, in XML order, with its blocks in XML order
     * as well.
     */
    public static List<FichierBloc> extraireFichierBlocChiffrementsClient(final ReponseAnnonceType.Annonce annonce, final ReponseAnnonceType.Enveloppes.Enveloppe enveloppe, final ReponseAnnonceType.OperateurEconomique operateurEconomique, final int index) {
        List<FichierBloc> liste = new ArrayList<FichierBloc>();
        try {
            // The index becomes part of the envelope folder name: index 2 gives "El2_" followed by
            // the type and lot name.
            String nomRepertoireEnveloppe = "El" + index + "_" + AffichageUtil.getTypeEnvNomRepertoire(enveloppe.getType(), enveloppe.getNumLot());
            LogManager.getInstance().afficherMessageInfo("  -  Nombre de fichiers : " + enveloppe.getFichier().size(), JaxbReponsesAnnonceUtilClient.class);
            for (final ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichier : enveloppe.getFichier()) {
                List<FichierBloc.Bloc> blocs = new ArrayList<FichierBloc.Bloc>();
                LogManager.getInstance().afficherMessageInfo("  -  Nombre de Blocs : " + fichier.getBlocsChiffrement().getBlocChiffrement().size(), JaxbReponsesAnnonceUtilClient.class);
                for (final ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement : fichier.getBlocsChiffrement().getBlocChiffrement()) {
                    // nomBloc must hold a decimal integer. Otherwise NumberFormatException is
                    // caught below, and the files completed before this one are still returned.
                    Integer id = blocChiffrement.getNomBloc() != null ? Integer.valueOf(blocChiffrement.getNomBloc()) : null;
                    Integer numero = blocChiffrement.getNumOrdre();
                    Integer taille = blocChiffrement.getTailleApresChiffrement();
                    // Only the exact code "CHI" marks a block as encrypted. Null or any other
                    // value is treated as plain.
                    boolean chiffre = "CHI".equals(blocChiffrement.getStatutChiffrement());
                    String data = blocChiffrement.getData();
                    LogManager.getInstance().afficherMessageInfo("  -  Traitement du bloc : " + numero, JaxbReponsesAnnonceUtilClient.class);
                    FichierBloc.Bloc bloc = new FichierBloc.Bloc(id, numero, taille, chiffre, data);
                    blocs.add(bloc);
                }
                // Without an annonce the user reference stays null.
                String informationsUtilisateur = annonce != null ? annonce.getReferenceUtilisateur() : null;
                FichierBloc fichierBloc = new FichierBloc(enveloppe.getType(), enveloppe.getNumLot(), fichier.getIdFichier(), fichier.getNom(), blocs, informationsUtilisateur, fichier.getSignature(), fichier.getNomFichierSignature(), fichier.getTailleEnClair());
                fichierBloc.setNomEnveloppe(nomRepertoireEnveloppe);
                // An empty operator name leaves the inherited value untouched.
                if (operateurEconomique != null && !Util.estVide(operateurEconomique.getNom())) {
                    fichierBloc.setNomOperateurEconomique(operateurEconomique.getNom());
                }
                liste.add(fichierBloc);
            }
            return liste;
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Erreur est survenue lors de l'extraction des fichiers et BlocsChiffrementClient : " + e.getMessage(), JaxbReponsesAnnonceUtilClient.class);
        }
        return liste;
    }

    /**
     * Client-side file entry that keeps its own blocks, each carrying the key data string, next to
     * the inherited fields.
     */
    public static class FichierBloc extends JaxbReponsesAnnonceUtil.FichierBloc {

        private Integer idFichier;
        private List<Bloc> blocs = new ArrayList<Bloc>();

        public static class Bloc extends JaxbReponsesAnnonceUtil.FichierBloc.Bloc {
            private String data;

            /**
             * The size passed on is the size after encryption, not the plain size.
             */
            public Bloc(Integer id, Integer numero, long tailleChiffre, boolean chiffre, String data) {
                super(id, numero, tailleChiffre, chiffre);
                this.data = data;
            }

            public String getData() {
                return data;
            }

            public void setData(String data) {
                this.data = data;
            }
        }

        public FichierBloc(int typeEnveloppe, int numeroLot, Integer idFichier, String nomFichier, List<Bloc> blocs, String referenceUtilisateur,
                           String signatureXades, String nomFichiersignatureXades, long taille) {
            // The parent receives null for the blocks. This class keeps them itself, reachable
            // through getBlocsClient.
            super(typeEnveloppe, numeroLot, nomFichier, null, referenceUtilisateur, signatureXades, nomFichiersignatureXades, taille);
            this.blocs = blocs;
            setIdFichier(idFichier);
        }

        public List<JaxbReponsesAnnonceUtilClient.FichierBloc.Bloc> getBlocsClient() {
            return blocs;
        }

        public void setBlocsClient(List<Bloc> blocs) {
            this.blocs = blocs;
        }

        public Integer getIdFichier() {
            return idFichier;
        }

        public void setIdFichier(Integer idFichier) {
            this.idFichier = idFichier;
        }
    }

    // Nombre de blocs de 4 Mio (4194304 octets) necessaires pour le fichier
    public static int getNombreDeBlocChiffrement(File fichier) {
        // Rounds up: a partial last block still counts. 4194305 bytes gives 2 blocks, 8388608
        // gives exactly 2, and an empty file gives 0.
        if (fichier.length() % 4194304L == 0) {
            return (int) (fichier.length() / 4194304L);
        } else {
            return ((int) (fichier.length() / 4194304L)) + 1;
        }
    }
}
