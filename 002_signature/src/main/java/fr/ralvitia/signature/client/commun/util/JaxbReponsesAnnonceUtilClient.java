/*
 * Builds and reads the client-side JAXB objects that describe answers to an announcement. The
 * creer methods use one shared ObjectFactory to build a response, its envelopes, its files and
 * their encryption blocks, and they encode the status flags as short codes.
 * getReponsesAnnonceClient unmarshals the XML. The extraction methods then walk it from response
 * to envelope, file and block, producing FichierBloc objects grouped by envelope id.
 * getNombreDeBlocChiffrement sizes a file into 4 MiB blocks. Extraction dereferences the
 * Enveloppes and BlocsChiffrement containers without a null check, and the creer methods always
 * set those containers.
 */
package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.xml.annonce.ObjectFactory;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonce;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType;
import fr.ralvitia.signature.xml.annonce.ReponsesAnnonce;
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

    /**
     * A single factory is shared by every creer method; it is only used to instantiate the
     * generated JAXB types.
     */
    private static final ObjectFactory factory = new ObjectFactory();

    /**
     * The JAXB context is the package of ReponsesAnnonce. Only the size of the XML input is logged,
     * since its blocks carry keys and certificates. If the root element is of another type, the
     * cast throws ClassCastException.
     */
    public static ReponsesAnnonce getReponsesAnnonceClient(String reponsesAnnonceXML, String encoding) {
        Object reponsesAnnonceObject = JAXBService.instance().getAsObject(reponsesAnnonceXML, ReponsesAnnonce.class.getPackage().getName(), encoding);
        LogManager.getInstance().afficherMessageInfo("Taille du XML des reponses : " + reponsesAnnonceXML.length(), JaxbReponsesAnnonceUtilClient.class);
        return (ReponsesAnnonce) reponsesAnnonceObject;
    }

    public static ReponseAnnonce creerReponseAnnonceClient() {
        ReponseAnnonce reponseAnnonce = factory.createReponseAnnonce();
        // The Enveloppes container is created empty here so callers can add envelopes straight
        // away, and so the extraction loop, which calls getEnveloppes().getEnveloppe() unchecked,
        // finds a container.
        reponseAnnonce.setEnveloppes(factory.createReponseAnnonceTypeEnveloppes());
        return reponseAnnonce;
    }

    public static ReponseAnnonceType.Enveloppes.Enveloppe creerEnveloppeClient(int idEnveloppe, int typeEnveloppe, int numeroLot, boolean ouverte, boolean chiffree, String statutAdmissibilite) {
        ReponseAnnonceType.Enveloppes.Enveloppe enveloppe = factory.createReponseAnnonceTypeEnveloppesEnveloppe();
        enveloppe.setIdEnveloppe(idEnveloppe);
        enveloppe.setType(typeEnveloppe);
        enveloppe.setNumLot(numeroLot);
        enveloppe.setStatutAdmissibilite(statutAdmissibilite);
        // The codes are "CHI"/"NCH" for encrypted or not and "OUV"/"FER" for open or closed;
        // extraction treats a block as encrypted only when its status equals "CHI".
        enveloppe.setStatutChiffrement(chiffree ? "CHI" : "NCH");
        enveloppe.setStatutOuverture(ouverte ? "OUV" : "FER");
        return enveloppe;
    }

    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier creerFichierClient(Integer idFichier, String nomFichier, int tailleFichier, int nombreBlocs) {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichier = factory.createReponseAnnonceTypeEnveloppesEnveloppeFichier();
        fichier.setIdFichier(idFichier);
        fichier.setNom(nomFichier);
        fichier.setTailleEnClair(tailleFichier);
        // The same count is declared on the file and on its BlocsChiffrement container. The
        // container starts with no BlocChiffrement entries, and those are built separately with
        // creerBlocChiffrementClient.
        fichier.setNbrBlocsChiffrement(nombreBlocs);
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement blocsChiffrement =
                factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement();
        blocsChiffrement.setNbrBlocs(nombreBlocs);
        fichier.setBlocsChiffrement(blocsChiffrement);
        return fichier;
    }

    /**
     * This overload records a fingerprint and the plain size, but no block name or data. A block
     * built this way has a null name, so extraction gives it a null id.
     */
    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement creerBlocChiffrementClient(boolean chiffree, String empreinte, Integer tailleEnClair, Integer tailleApresChiffrement, int numeroBloc) {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement =
                factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement();
        blocChiffrement.setEmpreinte(empreinte);
        blocChiffrement.setStatutChiffrement(chiffree ? "CHI" : "NCH");
        blocChiffrement.setTailleEnClair(tailleEnClair);
        blocChiffrement.setTailleApresChiffrement(tailleApresChiffrement);
        blocChiffrement.setNumOrdre(numeroBloc);
        return blocChiffrement;
    }

    /**
     * This overload carries the block name and the key material instead of a fingerprint. idBloc
     * is later parsed with Integer.valueOf during extraction, so it must be a decimal integer
     * string, such as "12", or extraction fails.
     */
    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement creerBlocChiffrementClient(boolean chiffree, Integer tailleApresChiffrement, int numeroBloc, String idBloc, ClefIV clefIv) throws Exception {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement =
                factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement();
        try {
            blocChiffrement.setStatutChiffrement(chiffree ? "CHI" : "NCH");
            blocChiffrement.setTailleApresChiffrement(tailleApresChiffrement);
            blocChiffrement.setNumOrdre(numeroBloc);
            blocChiffrement.setNomBloc(idBloc);
            // Key, IV and encoded certificate are each Base64-encoded and wrapped in key, iv and
            // certificate tags, then stored as one string. Extraction passes that string unchanged
            // into FichierBloc.Bloc. A null clefIv or a null certificate throws
            // NullPointerException before anything is set as data.
            String data = "<key>" + Base64.encodeBytes(clefIv.getClef()) + "</key>" +
                    "<iv>" + Base64.encodeBytes(clefIv.getIv()) + "</iv>" +
                    "<certificate>" + Base64.encodeBytes(clefIv.getCertificat().getEncoded()) + "</certificate>";
            blocChiffrement.setData(data);
        } catch (Exception e) {
            throw e;
        }
        return blocChiffrement;
    }

    /**
     * Extraction des fichiers blocs par enveloppe, a partir des objets Jaxb.
     *
     * @param reponsesAnnonce les reponses a traiter
     * @param idEnveloppes les enveloppes a retenir, ou null pour toutes
     * @return les fichiers blocs indexes par identifiant d'enveloppe
     */
    public static Map<Integer, List<FichierBloc>> extraireFichierBlocChiffrementsClient(final ReponsesAnnonce reponsesAnnonce,
                                                                                        final Set<Integer> idEnveloppes) {
        // A LinkedHashMap keeps envelope ids in first-seen order across all responses. An envelope
        // id that appears in several responses collects all their files in one list.
        Map<Integer, List<FichierBloc>> map = new LinkedHashMap<Integer, List<FichierBloc>>();
        // The running index starts at 1 and is incremented after each response. It is replaced
        // whenever a response carries its own indexReponse, unless that value is null or -1.
        Integer indexReponseAnnonceType = 1;
        LogManager.getInstance().afficherMessageInfo("  -  Nombre de réponses : " + reponsesAnnonce.getReponseAnnonce().size(), JaxbReponsesAnnonceUtilClient.class);
        for (ReponseAnnonceType reponseAnnonceType : reponsesAnnonce.getReponseAnnonce()) {
            final Integer indexReponse = reponseAnnonceType.getIndexReponse();
            // Example: with indexes null, 5, null the folders use 1, 5, 6. The first response
            // keeps 1, then the counter becomes 2. The second is set to 5, then becomes 6. The
            // third keeps 6.
            if (indexReponse != null && indexReponse != -1) {
                indexReponseAnnonceType = indexReponse;
            }
            LogManager.getInstance().afficherMessageInfo("  -  Traitement de la réponse : " + reponseAnnonceType.getIdReponseAnnonce(), JaxbReponsesAnnonceUtilClient.class);
            final ReponseAnnonceType.Annonce annonce = reponseAnnonceType.getAnnonce();
            final ReponseAnnonceType.OperateurEconomique operateurEconomique = reponseAnnonceType.getOperateurEconomique();
            LogManager.getInstance().afficherMessageInfo("  -  Nombre de ses enveloppes : " + reponseAnnonceType.getEnveloppes().getEnveloppe().size(), JaxbReponsesAnnonceUtilClient.class);
            for (ReponseAnnonceType.Enveloppes.Enveloppe enveloppe : reponseAnnonceType.getEnveloppes().getEnveloppe()) {
                // A null set keeps every envelope; an empty set keeps none.
                if (idEnveloppes == null || (idEnveloppes != null && idEnveloppes.contains(enveloppe.getIdEnveloppe()))) {
                    LogManager.getInstance().afficherMessageInfo("  -  Traitement de l'enveloppe : " + enveloppe.getIdEnveloppe(), JaxbReponsesAnnonceUtilClient.class);
                    List<FichierBloc> value = map.get(enveloppe.getIdEnveloppe());
                    // The list is created as soon as an envelope passes the filter, so an envelope
                    // with no files still appears in the map, with an empty list.
                    if (value == null) {
                        value = new ArrayList<FichierBloc>();
                        map.put(enveloppe.getIdEnveloppe(), value);
                    }
                    final List<FichierBloc> fichierBlocsTemporaire = extraireFichierBlocChiffrementsClient(annonce, enveloppe, operateurEconomique, indexReponseAnnonceType);
                    // The per-envelope method returns a list or throws, so any exception there,
                    // wrapped as IllegalStateException, stops the whole extraction and no partial
                    // map is returned.
                    if (fichierBlocsTemporaire != null && !fichierBlocsTemporaire.isEmpty()) {
                        LogManager.getInstance().afficherMessageInfo("  -  FichiersBlocs generes : " + fichierBlocsTemporaire.size(), JaxbReponsesAnnonceUtilClient.class);
                        value.addAll(fichierBlocsTemporaire);
                    }
                }
            }
            indexReponseAnnonceType++;
        }
        return map;
    }

    /**
     * Builds one FichierBloc per file. Any exception is logged and raised again, so a failure
     * midway never passes for a complete list.
     */
    public static List<FichierBloc> extraireFichierBlocChiffrementsClient(final ReponseAnnonceType.Annonce annonce, final ReponseAnnonceType.Enveloppes.Enveloppe enveloppe, final ReponseAnnonceType.OperateurEconomique operateurEconomique, int index) {
        List<FichierBloc> liste = new ArrayList<FichierBloc>();
        try {
            // The folder name is "El", the response index, an underscore, then the name
            // AffichageUtil derives from envelope type and lot; for index 3 it begins "El3_".
            final String nomRepertoireEnveloppe = "El" + index + "_" + AffichageUtil.getTypeEnvNomRepertoire(enveloppe.getType(), enveloppe.getNumLot());
            LogManager.getInstance().afficherMessageInfo("  -  Nombre de fichiers : " + enveloppe.getFichier().size(), JaxbReponsesAnnonceUtilClient.class);
            for (ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichier : enveloppe.getFichier()) {
                List<FichierBloc.Bloc> blocs = new ArrayList<FichierBloc.Bloc>();
                LogManager.getInstance().afficherMessageInfo("  -  Nombre de Blocs : " + fichier.getBlocsChiffrement().getBlocChiffrement().size(), JaxbReponsesAnnonceUtilClient.class);
                for (ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement : fichier.getBlocsChiffrement().getBlocChiffrement()) {
                    // A block without a name gets a null id. A name that is not a decimal integer
                    // throws NumberFormatException, which the catch below wraps as
                    // IllegalStateException.
                    final Integer id = blocChiffrement.getNomBloc() != null ? Integer.valueOf(blocChiffrement.getNomBloc()) : null;
                    final Integer numero = blocChiffrement.getNumOrdre();
                    final Integer taille = blocChiffrement.getTailleApresChiffrement();
                    final boolean chiffre = "CHI".equals(blocChiffrement.getStatutChiffrement());
                    final String data = blocChiffrement.getData();
                    // Les donnees du bloc contiennent la clef et l'IV : seule leur taille est tracee
                    LogManager.getInstance().afficherMessageInfo("  -  Taille des donnees du bloc : " + (data != null ? data.length() : 0), JaxbReponsesAnnonceUtilClient.class);
                    // Integer sizes unbox to long here and in FichierBloc, so a null size throws
                    // NullPointerException, which ends the extraction.
                    final FichierBloc.Bloc bloc = new FichierBloc.Bloc(id, numero, taille, chiffre, data);
                    blocs.add(bloc);
                }
                // A missing annonce gives a null user reference rather than an error.
                final String informationsUtilisateur = annonce != null ? annonce.getReferenceUtilisateur() : null;
                final FichierBloc fichierBloc = new FichierBloc(enveloppe.getType(), enveloppe.getNumLot(), fichier.getIdFichier(),
                        fichier.getNom(), blocs, informationsUtilisateur, fichier.getSignature(), fichier.getNomFichierSignature(), fichier.getTailleEnClair());
                fichierBloc.setNomEnveloppe(nomRepertoireEnveloppe);
                // The operator name is set only when Util.estVide reports it non-empty; otherwise
                // the FichierBloc keeps whatever its base class holds.
                if (operateurEconomique != null && !Util.estVide(operateurEconomique.getNom())) {
                    fichierBloc.setNomOperateurEconomique(operateurEconomique.getNom());
                }
                liste.add(fichierBloc);
            }
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Erreur est survenue lors de l'extraction des fichiers et BlocsChiffrementClient : " + e.getMessage(), JaxbReponsesAnnonceUtilClient.class);
            throw new IllegalStateException("Erreur lors de l'extraction des fichiers et blocs chiffrés : " + e.getMessage(), e);
        }
        return liste;
    }

    /**
     * The client version carries the file id, and a list of blocks that each hold the key-material
     * string, alongside the fields kept by the base class.
     */
    public static class FichierBloc extends JaxbReponsesAnnonceUtil.FichierBloc {

        public static class Bloc extends JaxbReponsesAnnonceUtil.FichierBloc.Bloc {

            /**
             * Holds the key, IV and certificate string built by creerBlocChiffrementClient, as
             * read back from the XML.
             */
            private String data;

            public Bloc(final Integer id, final Integer numero, final long tailleChiffre, final boolean chiffre, final String data) {
                super(id, numero, tailleChiffre, chiffre);
                this.data = data;
            }

            public String getData() {
                return data;
            }

            public void setData(String v) {
                this.data = v;
            }
        }

        private Integer idFichier;

        private List<Bloc> blocs = new ArrayList<FichierBloc.Bloc>();

        public FichierBloc(int typeEnveloppe, int numeroLot, Integer idFichier, String nomFichier,
                           List<Bloc> blocs, String referenceUtilisateur, String signatureXades, String nomFichiersignatureXades, long taille) {
            // The base class receives null as its fourth argument. The client blocks, with their
            // data, are held only in this class's blocs field and are read through getBlocsClient.
            super(typeEnveloppe, numeroLot, nomFichier, null, referenceUtilisateur, signatureXades, nomFichiersignatureXades, taille);
            // The constructor replaces the initial empty list with the given list itself, so a
            // null argument leaves blocs null.
            this.blocs = blocs;
            setIdFichier(idFichier);
        }

        public List<Bloc> getBlocsClient() {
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

    // Nombre de blocs de 4 Mo necessaires pour couvrir le fichier
    public static int getNombreDeBlocChiffrement(File fichier) {
        int nombreBlocs;
        // 4194304 is 4 × 1024 × 1024. A 10485760-byte file divides to 2 with remainder 2097152, so
        // it needs 3 blocks. An exact multiple needs no extra block, and an empty or absent file,
        // whose length is 0, gives 0 blocks.
        if ((fichier.length() % 4194304L) == 0) {
            nombreBlocs = (int) (fichier.length() / 4194304L);
        } else {
            nombreBlocs = (int) (fichier.length() / 4194304L) + 1;
        }
        return nombreBlocs;
    }

}
