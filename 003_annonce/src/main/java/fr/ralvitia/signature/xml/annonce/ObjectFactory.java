/*
 * Gives JAXB one no-argument factory method for each generated class in this package, including
 * the classes nested inside ReponseAnnonceType, so that a JAXBContext built from the package can
 * create objects while unmarshalling. Each method returns a new, empty instance. The methods keep
 * no state and share none, so they can be called in any order.
 */
package fr.ralvitia.signature.xml.annonce;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The XmlRegistry annotation is what makes JAXB look in this class for factory methods.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * JAXB needs this public no-argument constructor so that it can create the factory itself.
     */
    public ObjectFactory() {
    }

    public ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppeTypeEnveloppe() {
        return new ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe();
    }

    public ReponseAnnonceType.Enveloppes createReponseAnnonceTypeEnveloppes() {
        return new ReponseAnnonceType.Enveloppes();
    }

    /**
     * The long method name joins every enclosing class name in order, from ReponseAnnonceType down
     * to BlocChiffrement.
     */
    public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement();
    }

    public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier createReponseAnnonceTypeEnveloppesEnveloppeFichier() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier();
    }

    public ReponseAnnonceType createReponseAnnonceType() {
        return new ReponseAnnonceType();
    }

    public ReponseAnnonceType.Annonce.TypesEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppe() {
        return new ReponseAnnonceType.Annonce.TypesEnveloppe();
    }

    /**
     * ReponsesAnnonce and ReponseAnnonce are top-level classes, so their method names have no
     * nested prefix.
     */
    public ReponsesAnnonce createReponsesAnnonce() {
        return new ReponsesAnnonce();
    }

    public ReponseAnnonceType.OperateurEconomique createReponseAnnonceTypeOperateurEconomique() {
        return new ReponseAnnonceType.OperateurEconomique();
    }

    public ReponseAnnonce createReponseAnnonce() {
        return new ReponseAnnonce();
    }

    public ReponseAnnonceType.Annonce createReponseAnnonceTypeAnnonce() {
        return new ReponseAnnonceType.Annonce();
    }

    public ReponseAnnonceType.Enveloppes.Enveloppe createReponseAnnonceTypeEnveloppesEnveloppe() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe();
    }

    public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement() {
        return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement();
    }

}
