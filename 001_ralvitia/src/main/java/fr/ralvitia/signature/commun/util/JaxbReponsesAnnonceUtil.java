package fr.ralvitia.signature.commun.util;

import fr.ralvitia.signature.xml.annonce.ObjectFactory;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonce;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType;

import java.io.File;
import java.util.List;

/**
 * Construction de la réponse à une annonce (objets JAXB) lors du dépôt chiffré, et fichiers
 * relus d'une réponse reçue ({@link FichierBloc}).
 * <p>
 * Statuts : "CHI" chiffré / "NCH" non chiffré, "OUV" ouverte / "FER" fermée.
 */
public abstract class JaxbReponsesAnnonceUtil {

    /** Taille d'un bloc de chiffrement : 4 Mo. */
    private static final long TAILLE_BLOC_CHIFFREMENT = 4L * 1024 * 1024;

    private static final ObjectFactory factory = new ObjectFactory();

    /**
     * La réponse a toujours un conteneur Enveloppes vide, auquel on ajoute les enveloppes sans
     * test de null.
     */
    public static ReponseAnnonce creerReponseAnnonce() {
        ReponseAnnonce reponseAnnonce = factory.createReponseAnnonce();
        reponseAnnonce.setEnveloppes(factory.createReponseAnnonceTypeEnveloppes());
        return reponseAnnonce;
    }

    /**
     * Enveloppe sans identifiant : c'est le serveur qui l'attribue au dépôt.
     */
    public static ReponseAnnonceType.Enveloppes.Enveloppe creerEnveloppe(int typeEnveloppe, int numeroLot, boolean ouverte, boolean chiffree, String statutAdmissibilite) {
        ReponseAnnonceType.Enveloppes.Enveloppe enveloppe = factory.createReponseAnnonceTypeEnveloppesEnveloppe();
        enveloppe.setType(typeEnveloppe);
        enveloppe.setNumLot(numeroLot);
        enveloppe.setStatutAdmissibilite(statutAdmissibilite);
        enveloppe.setStatutChiffrement(chiffree ? "CHI" : "NCH");
        enveloppe.setStatutOuverture(ouverte ? "OUV" : "FER");
        return enveloppe;
    }

    /**
     * Le nombre de blocs est écrit sur le fichier et sur son conteneur BlocsChiffrement, qui part
     * vide : les blocs y sont ajoutés à mesure du chiffrement.
     *
     * @param index rang du fichier dans l'enveloppe
     * @param hashSha1Hex empreinte SHA-1 du fichier, en hexadécimal
     * @param signatureXmlBase64 signature XAdES en Base64, ou null
     * @param estHash true quand seule l'empreinte du fichier est transmise
     */
    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier creerFichier(String nomFichier, String typeFichier, String origineFichier, int index,
                                                                              int tailleFichier, String hashSha1Hex, String signatureXmlBase64, String nomFichierSignatureXml,
                                                                              boolean chiffrementRequis, boolean estHash, int nombreBlocs) {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier fichier = factory.createReponseAnnonceTypeEnveloppesEnveloppeFichier();
        fichier.setNom(nomFichier);
        fichier.setTypeFichier(typeFichier);
        fichier.setOrigineFichier(origineFichier);
        fichier.setNumOrdre(index);
        fichier.setTailleEnClair(tailleFichier);
        fichier.setEmpreinte(hashSha1Hex);
        fichier.setSignature(signatureXmlBase64);
        fichier.setNomFichierSignature(nomFichierSignatureXml);
        fichier.setStatutChiffrement(chiffrementRequis ? "CHI" : "NCH");
        fichier.setEstHash(estHash);
        fichier.setNbrBlocsChiffrement(nombreBlocs);
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement blocsChiffrement =
                factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement();
        blocsChiffrement.setNbrBlocs(nombreBlocs);
        fichier.setBlocsChiffrement(blocsChiffrement);
        return fichier;
    }

    /**
     * @param empreinteSha1Hex empreinte SHA-1 du bloc en clair, en hexadécimal
     * @param numOrdre rang du bloc dans le fichier, à partir de 1
     */
    public static ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement creerBlocChiffrement(boolean chiffre, String empreinteSha1Hex,
                                                                                                                       int tailleEnClair, int tailleApresChiffrement, int numOrdre) {
        ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement blocChiffrement =
                factory.createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement();
        blocChiffrement.setEmpreinte(empreinteSha1Hex);
        blocChiffrement.setStatutChiffrement(chiffre ? "CHI" : "NCH");
        blocChiffrement.setTailleEnClair(tailleEnClair);
        blocChiffrement.setTailleApresChiffrement(tailleApresChiffrement);
        blocChiffrement.setNumOrdre(numOrdre);
        return blocChiffrement;
    }

    /**
     * Nombre de blocs de 4 Mo qui couvrent le fichier (division arrondie au-dessus) : 10485760
     * octets donnent 3 blocs, 8388608 en donnent 2, un fichier vide 0.
     */
    public static int getNombreDeBlocChiffrement(File fichier) {
        long taille = fichier.length();
        return (int) ((taille + TAILLE_BLOC_CHIFFREMENT - 1) / TAILLE_BLOC_CHIFFREMENT);
    }

    /**
     * Un fichier d'une enveloppe, relu d'une réponse reçue.
     */
    public static class FichierBloc {

        /**
         * Un bloc chiffré (ou non) du fichier.
         */
        public static class Bloc {

            private final Integer id;

            private final Integer numero;

            private final long tailleChiffre;

            private final boolean chiffre;

            public Bloc(Integer id, Integer numero, long tailleChiffre, boolean chiffre) {
                this.id = id;
                this.numero = numero;
                this.tailleChiffre = tailleChiffre;
                this.chiffre = chiffre;
            }

            public Integer getId() {
                return id;
            }

            public Integer getNumero() {
                return numero;
            }

            public long getTailleChiffre() {
                return tailleChiffre;
            }

            public boolean isChiffre() {
                return chiffre;
            }
        }

        private final int typeEnveloppe;

        private final int numeroLot;

        private final String nomFichier;

        private final List<Bloc> blocs;

        private final String referenceUtilisateur;

        private final String signatureXades;

        private final String nomFichierSignatureXades;

        private final long taille;

        private String nomEnveloppe;

        private String nomOperateurEconomique;

        public FichierBloc(int typeEnveloppe, int numeroLot, String nomFichier, List<Bloc> blocs, String referenceUtilisateur,
                           String signatureXades, String nomFichierSignatureXades, long taille) {
            this.typeEnveloppe = typeEnveloppe;
            this.numeroLot = numeroLot;
            this.nomFichier = nomFichier;
            this.blocs = blocs;
            this.referenceUtilisateur = referenceUtilisateur;
            this.signatureXades = signatureXades;
            this.nomFichierSignatureXades = nomFichierSignatureXades;
            this.taille = taille;
        }

        public int getTypeEnveloppe() {
            return typeEnveloppe;
        }

        public int getNumeroLot() {
            return numeroLot;
        }

        public String getNomFichier() {
            return nomFichier;
        }

        /** Taille du fichier en clair, en octets. */
        public long getTaille() {
            return taille;
        }

        /** Nom du répertoire de l'enveloppe : "El&lt;n&gt;_&lt;type&gt;". */
        public void setNomEnveloppe(String nomEnveloppe) {
            this.nomEnveloppe = nomEnveloppe;
        }

        public void setNomOperateurEconomique(String nomOperateurEconomique) {
            this.nomOperateurEconomique = nomOperateurEconomique;
        }
    }

}
