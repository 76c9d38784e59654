package fr.ralvitia.signature.xml.annonce;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour ReponseAnnonceType complex type : une réponse d'un opérateur économique à
 * une annonce, avec ses enveloppes, leurs fichiers et les blocs de chiffrement de chaque fichier.
 *
 * <p>Les identifiants, types, statuts, noms courts et tailles sont des attributs ; les contenus
 * textuels (empreinte, signature, données d'un bloc) et les conteneurs sont des éléments.
 *
 * <pre>
 * &lt;complexType name="ReponseAnnonceType">
 *   &lt;sequence>
 *     &lt;element name="Annonce" minOccurs="0"/>
 *     &lt;element name="OperateurEconomique" minOccurs="0"/>
 *     &lt;element name="Enveloppes" minOccurs="0"/>
 *   &lt;/sequence>
 *   &lt;attribute name="idReponseAnnonce" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   &lt;attribute name="indexReponse" type="{http://www.w3.org/2001/XMLSchema}int" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReponseAnnonceType", propOrder = {
    "annonce",
    "operateurEconomique",
    "enveloppes"
})
public class ReponseAnnonceType {

    @XmlElement(name = "Annonce")
    protected ReponseAnnonceType.Annonce annonce;
    @XmlElement(name = "OperateurEconomique")
    protected ReponseAnnonceType.OperateurEconomique operateurEconomique;
    @XmlElement(name = "Enveloppes")
    protected ReponseAnnonceType.Enveloppes enveloppes;
    @XmlAttribute(name = "idReponseAnnonce")
    protected Integer idReponseAnnonce;
    // Absent ou -1 : la réponse prend le rang qui suit la précédente.
    @XmlAttribute(name = "indexReponse")
    protected Integer indexReponse;

    /** Obtient la valeur de la propriété annonce. */
    public ReponseAnnonceType.Annonce getAnnonce() {
        return annonce;
    }

    /** Obtient la valeur de la propriété operateurEconomique. */
    public ReponseAnnonceType.OperateurEconomique getOperateurEconomique() {
        return operateurEconomique;
    }

    /** Obtient la valeur de la propriété enveloppes. */
    public ReponseAnnonceType.Enveloppes getEnveloppes() {
        return enveloppes;
    }

    /** Définit la valeur de la propriété enveloppes. */
    public void setEnveloppes(ReponseAnnonceType.Enveloppes value) {
        this.enveloppes = value;
    }

    /** Obtient la valeur de la propriété idReponseAnnonce. */
    public Integer getIdReponseAnnonce() {
        return idReponseAnnonce;
    }

    /** Obtient la valeur de la propriété indexReponse. */
    public Integer getIndexReponse() {
        return indexReponse;
    }


    /**
     * <p>Classe Java pour l'élément Annonce : l'annonce à laquelle la réponse se rapporte.
     *
     * <pre>
     * &lt;element name="Annonce">
     *   &lt;complexType>
     *     &lt;sequence>
     *       &lt;element name="TypesEnveloppe" minOccurs="0"/>
     *     &lt;/sequence>
     *     &lt;attribute name="referenceUtilisateur" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;/complexType>
     * &lt;/element>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Annonce {

        @XmlAttribute(name = "referenceUtilisateur")
        protected String referenceUtilisateur;

        /** Obtient la valeur de la propriété referenceUtilisateur. */
        public String getReferenceUtilisateur() {
            return referenceUtilisateur;
        }


        /**
         * <p>Classe Java pour l'élément TypesEnveloppe. Son contenu n'est lu par aucun appelant :
         * la classe n'est créée que par l'ObjectFactory.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class TypesEnveloppe {


            /**
             * <p>Classe Java pour l'élément TypeEnveloppe, contenu non lu (voir TypesEnveloppe).
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class TypeEnveloppe {

            }

        }

    }


    /**
     * <p>Classe Java pour l'élément OperateurEconomique : l'entreprise qui a déposé la réponse.
     *
     * <pre>
     * &lt;element name="OperateurEconomique">
     *   &lt;complexType>
     *     &lt;attribute name="nom" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;/complexType>
     * &lt;/element>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class OperateurEconomique {

        @XmlAttribute(name = "nom")
        protected String nom;

        /** Obtient la valeur de la propriété nom. */
        public String getNom() {
            return nom;
        }

    }


    /**
     * <p>Classe Java pour l'élément Enveloppes.
     *
     * <pre>
     * &lt;element name="Enveloppes">
     *   &lt;complexType>
     *     &lt;sequence>
     *       &lt;element name="Enveloppe" maxOccurs="unbounded" minOccurs="0"/>
     *     &lt;/sequence>
     *   &lt;/complexType>
     * &lt;/element>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "enveloppe"
    })
    public static class Enveloppes {

        @XmlElement(name = "Enveloppe")
        protected List<ReponseAnnonceType.Enveloppes.Enveloppe> enveloppe;

        /**
         * Obtient la liste vivante des enveloppes, créée au premier accès : ce qui y est ajouté
         * entre directement dans cet objet.
         */
        public List<ReponseAnnonceType.Enveloppes.Enveloppe> getEnveloppe() {
            if (enveloppe == null) {
                enveloppe = new ArrayList<ReponseAnnonceType.Enveloppes.Enveloppe>();
            }
            return this.enveloppe;
        }


        /**
         * <p>Classe Java pour l'élément Enveloppe : une enveloppe (type et lot) et ses fichiers.
         *
         * <pre>
         * &lt;element name="Enveloppe">
         *   &lt;complexType>
         *     &lt;sequence>
         *       &lt;element name="Fichier" maxOccurs="unbounded" minOccurs="0"/>
         *     &lt;/sequence>
         *     &lt;attribute name="idEnveloppe" type="{http://www.w3.org/2001/XMLSchema}int" />
         *     &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
         *     &lt;attribute name="numLot" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
         *     &lt;attribute name="statutAdmissibilite" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;attribute name="statutChiffrement" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;attribute name="statutOuverture" type="{http://www.w3.org/2001/XMLSchema}string" />
         *   &lt;/complexType>
         * &lt;/element>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "fichier"
        })
        public static class Enveloppe {

            @XmlElement(name = "Fichier")
            protected List<ReponseAnnonceType.Enveloppes.Enveloppe.Fichier> fichier;
            // Absent sur une enveloppe nouvellement déposée : c'est le serveur qui l'attribue.
            @XmlAttribute(name = "idEnveloppe")
            protected Integer idEnveloppe;
            @XmlAttribute(name = "type", required = true)
            protected int type;
            @XmlAttribute(name = "numLot", required = true)
            protected int numLot;
            // "ATR" à l'envoi.
            @XmlAttribute(name = "statutAdmissibilite")
            protected String statutAdmissibilite;
            // "CHI" chiffrée, "NCH" sinon.
            @XmlAttribute(name = "statutChiffrement")
            protected String statutChiffrement;
            // "OUV" ouverte, "FER" sinon.
            @XmlAttribute(name = "statutOuverture")
            protected String statutOuverture;

            /**
             * Obtient la liste vivante des fichiers, créée au premier accès : ce qui y est ajouté
             * entre directement dans cet objet.
             */
            public List<ReponseAnnonceType.Enveloppes.Enveloppe.Fichier> getFichier() {
                if (fichier == null) {
                    fichier = new ArrayList<ReponseAnnonceType.Enveloppes.Enveloppe.Fichier>();
                }
                return this.fichier;
            }

            /** Obtient la valeur de la propriété idEnveloppe. */
            public Integer getIdEnveloppe() {
                return idEnveloppe;
            }

            /** Définit la valeur de la propriété idEnveloppe. */
            public void setIdEnveloppe(Integer value) {
                this.idEnveloppe = value;
            }

            /** Obtient la valeur de la propriété type. */
            public int getType() {
                return type;
            }

            /** Définit la valeur de la propriété type. */
            public void setType(int value) {
                this.type = value;
            }

            /** Obtient la valeur de la propriété numLot. */
            public int getNumLot() {
                return numLot;
            }

            /** Définit la valeur de la propriété numLot. */
            public void setNumLot(int value) {
                this.numLot = value;
            }

            /** Définit la valeur de la propriété statutAdmissibilite. */
            public void setStatutAdmissibilite(String value) {
                this.statutAdmissibilite = value;
            }

            /** Définit la valeur de la propriété statutChiffrement. */
            public void setStatutChiffrement(String value) {
                this.statutChiffrement = value;
            }

            /** Définit la valeur de la propriété statutOuverture. */
            public void setStatutOuverture(String value) {
                this.statutOuverture = value;
            }


            /**
             * <p>Classe Java pour l'élément Fichier : un fichier (ou une empreinte en mode hash)
             * de l'enveloppe, sa signature XAdES et ses blocs de chiffrement.
             *
             * <pre>
             * &lt;element name="Fichier">
             *   &lt;complexType>
             *     &lt;sequence>
             *       &lt;element name="Empreinte" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
             *       &lt;element name="Signature" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
             *       &lt;element name="BlocsChiffrement" minOccurs="0"/>
             *     &lt;/sequence>
             *     &lt;attribute name="idFichier" type="{http://www.w3.org/2001/XMLSchema}int" />
             *     &lt;attribute name="nom" type="{http://www.w3.org/2001/XMLSchema}string" />
             *     &lt;attribute name="typeFichier" type="{http://www.w3.org/2001/XMLSchema}string" />
             *     &lt;attribute name="origineFichier" type="{http://www.w3.org/2001/XMLSchema}string" />
             *     &lt;attribute name="numOrdre" type="{http://www.w3.org/2001/XMLSchema}int" />
             *     &lt;attribute name="tailleEnClair" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
             *     &lt;attribute name="nbrBlocsChiffrement" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
             *     &lt;attribute name="statutChiffrement" type="{http://www.w3.org/2001/XMLSchema}string" />
             *     &lt;attribute name="estHash" type="{http://www.w3.org/2001/XMLSchema}boolean" />
             *     &lt;attribute name="nomFichierSignature" type="{http://www.w3.org/2001/XMLSchema}string" />
             *   &lt;/complexType>
             * &lt;/element>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "empreinte",
                "signature",
                "blocsChiffrement"
            })
            public static class Fichier {

                // SHA-1 du fichier en hexadécimal (ou l'empreinte reçue en mode hash).
                @XmlElement(name = "Empreinte")
                protected String empreinte;
                // Signature XAdES encodée en Base64.
                @XmlElement(name = "Signature")
                protected String signature;
                @XmlElement(name = "BlocsChiffrement")
                protected ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement blocsChiffrement;
                @XmlAttribute(name = "idFichier")
                protected Integer idFichier;
                @XmlAttribute(name = "nom")
                protected String nom;
                // "PRI" ou "SEC".
                @XmlAttribute(name = "typeFichier")
                protected String typeFichier;
                @XmlAttribute(name = "origineFichier")
                protected String origineFichier;
                // Rang du fichier dans l'enveloppe.
                @XmlAttribute(name = "numOrdre")
                protected Integer numOrdre;
                @XmlAttribute(name = "tailleEnClair", required = true)
                protected int tailleEnClair;
                @XmlAttribute(name = "nbrBlocsChiffrement", required = true)
                protected int nbrBlocsChiffrement;
                // "CHI" chiffré, "NCH" sinon.
                @XmlAttribute(name = "statutChiffrement")
                protected String statutChiffrement;
                // true quand seule l'empreinte du fichier a été transmise, pas le fichier.
                @XmlAttribute(name = "estHash")
                protected Boolean estHash;
                @XmlAttribute(name = "nomFichierSignature")
                protected String nomFichierSignature;

                /** Définit la valeur de la propriété empreinte. */
                public void setEmpreinte(String value) {
                    this.empreinte = value;
                }

                /** Obtient la valeur de la propriété signature. */
                public String getSignature() {
                    return signature;
                }

                /** Définit la valeur de la propriété signature. */
                public void setSignature(String value) {
                    this.signature = value;
                }

                /** Obtient la valeur de la propriété blocsChiffrement. */
                public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement getBlocsChiffrement() {
                    return blocsChiffrement;
                }

                /** Définit la valeur de la propriété blocsChiffrement. */
                public void setBlocsChiffrement(ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement value) {
                    this.blocsChiffrement = value;
                }

                /** Obtient la valeur de la propriété idFichier. */
                public Integer getIdFichier() {
                    return idFichier;
                }

                /** Définit la valeur de la propriété idFichier. */
                public void setIdFichier(Integer value) {
                    this.idFichier = value;
                }

                /** Obtient la valeur de la propriété nom. */
                public String getNom() {
                    return nom;
                }

                /** Définit la valeur de la propriété nom. */
                public void setNom(String value) {
                    this.nom = value;
                }

                /** Définit la valeur de la propriété typeFichier. */
                public void setTypeFichier(String value) {
                    this.typeFichier = value;
                }

                /** Définit la valeur de la propriété origineFichier. */
                public void setOrigineFichier(String value) {
                    this.origineFichier = value;
                }

                /** Définit la valeur de la propriété numOrdre. */
                public void setNumOrdre(Integer value) {
                    this.numOrdre = value;
                }

                /** Obtient la valeur de la propriété tailleEnClair. */
                public int getTailleEnClair() {
                    return tailleEnClair;
                }

                /** Définit la valeur de la propriété tailleEnClair. */
                public void setTailleEnClair(int value) {
                    this.tailleEnClair = value;
                }

                /** Définit la valeur de la propriété nbrBlocsChiffrement. */
                public void setNbrBlocsChiffrement(int value) {
                    this.nbrBlocsChiffrement = value;
                }

                /** Définit la valeur de la propriété statutChiffrement. */
                public void setStatutChiffrement(String value) {
                    this.statutChiffrement = value;
                }

                /** Définit la valeur de la propriété estHash. */
                public void setEstHash(Boolean value) {
                    this.estHash = value;
                }

                /** Obtient la valeur de la propriété nomFichierSignature. */
                public String getNomFichierSignature() {
                    return nomFichierSignature;
                }

                /** Définit la valeur de la propriété nomFichierSignature. */
                public void setNomFichierSignature(String value) {
                    this.nomFichierSignature = value;
                }


                /**
                 * <p>Classe Java pour l'élément BlocsChiffrement.
                 *
                 * <pre>
                 * &lt;element name="BlocsChiffrement">
                 *   &lt;complexType>
                 *     &lt;sequence>
                 *       &lt;element name="BlocChiffrement" maxOccurs="unbounded" minOccurs="0"/>
                 *     &lt;/sequence>
                 *     &lt;attribute name="nbrBlocs" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
                 *   &lt;/complexType>
                 * &lt;/element>
                 * </pre>
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "blocChiffrement"
                })
                public static class BlocsChiffrement {

                    @XmlElement(name = "BlocChiffrement")
                    protected List<ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement> blocChiffrement;
                    @XmlAttribute(name = "nbrBlocs", required = true)
                    protected int nbrBlocs;

                    /**
                     * Obtient la liste vivante des blocs, créée au premier accès : ce qui y est
                     * ajouté entre directement dans cet objet.
                     */
                    public List<ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement> getBlocChiffrement() {
                        if (blocChiffrement == null) {
                            blocChiffrement = new ArrayList<ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement>();
                        }
                        return this.blocChiffrement;
                    }

                    /** Définit la valeur de la propriété nbrBlocs. */
                    public void setNbrBlocs(int value) {
                        this.nbrBlocs = value;
                    }


                    /**
                     * <p>Classe Java pour l'élément BlocChiffrement : un bloc du fichier, chiffré
                     * ou non.
                     *
                     * <pre>
                     * &lt;element name="BlocChiffrement">
                     *   &lt;complexType>
                     *     &lt;sequence>
                     *       &lt;element name="Empreinte" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
                     *       &lt;element name="Data" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
                     *     &lt;/sequence>
                     *     &lt;attribute name="nomBloc" type="{http://www.w3.org/2001/XMLSchema}string" />
                     *     &lt;attribute name="numOrdre" type="{http://www.w3.org/2001/XMLSchema}int" />
                     *     &lt;attribute name="statutChiffrement" type="{http://www.w3.org/2001/XMLSchema}string" />
                     *     &lt;attribute name="tailleEnClair" type="{http://www.w3.org/2001/XMLSchema}int" />
                     *     &lt;attribute name="tailleApresChiffrement" type="{http://www.w3.org/2001/XMLSchema}int" />
                     *   &lt;/complexType>
                     * &lt;/element>
                     * </pre>
                     */
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "empreinte",
                        "data"
                    })
                    public static class BlocChiffrement {

                        // SHA-1 du bloc en clair, en hexadécimal.
                        @XmlElement(name = "Empreinte")
                        protected String empreinte;
                        // Bloc en Base64 à la réception ; clef, IV et certificat après
                        // déchiffrement en ligne.
                        @XmlElement(name = "Data")
                        protected String data;
                        // Identifiant du bloc côté serveur : un entier décimal.
                        @XmlAttribute(name = "nomBloc")
                        protected String nomBloc;
                        // Rang du bloc dans le fichier, à partir de 1.
                        @XmlAttribute(name = "numOrdre")
                        protected Integer numOrdre;
                        // "CHI" chiffré, "NCH" sinon.
                        @XmlAttribute(name = "statutChiffrement")
                        protected String statutChiffrement;
                        @XmlAttribute(name = "tailleEnClair")
                        protected Integer tailleEnClair;
                        @XmlAttribute(name = "tailleApresChiffrement")
                        protected Integer tailleApresChiffrement;

                        /** Définit la valeur de la propriété empreinte. */
                        public void setEmpreinte(String value) {
                            this.empreinte = value;
                        }

                        /** Obtient la valeur de la propriété data. */
                        public String getData() {
                            return data;
                        }

                        /** Définit la valeur de la propriété data. */
                        public void setData(String value) {
                            this.data = value;
                        }

                        /** Obtient la valeur de la propriété nomBloc. */
                        public String getNomBloc() {
                            return nomBloc;
                        }

                        /** Définit la valeur de la propriété nomBloc. */
                        public void setNomBloc(String value) {
                            this.nomBloc = value;
                        }

                        /** Obtient la valeur de la propriété numOrdre. */
                        public Integer getNumOrdre() {
                            return numOrdre;
                        }

                        /** Définit la valeur de la propriété numOrdre. */
                        public void setNumOrdre(Integer value) {
                            this.numOrdre = value;
                        }

                        /** Obtient la valeur de la propriété statutChiffrement. */
                        public String getStatutChiffrement() {
                            return statutChiffrement;
                        }

                        /** Définit la valeur de la propriété statutChiffrement. */
                        public void setStatutChiffrement(String value) {
                            this.statutChiffrement = value;
                        }

                        /** Définit la valeur de la propriété tailleEnClair. */
                        public void setTailleEnClair(Integer value) {
                            this.tailleEnClair = value;
                        }

                        /** Obtient la valeur de la propriété tailleApresChiffrement. */
                        public Integer getTailleApresChiffrement() {
                            return tailleApresChiffrement;
                        }

                        /** Définit la valeur de la propriété tailleApresChiffrement. */
                        public void setTailleApresChiffrement(Integer value) {
                            this.tailleApresChiffrement = value;
                        }

                    }

                }

            }

        }

    }

}
