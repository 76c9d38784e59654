package fr.ralvitia.signature.xml.annonce;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the fr.ralvitia.signature.xml.annonce package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: fr.ralvitia.signature.xml.annonce
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement }
	 * 
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement() {
		// Each create method returns a new, empty object on every call. Nothing is cached or
		// shared between callers.
		return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement }
	 * 
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement() {
		return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier }
	 * 
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier createReponseAnnonceTypeEnveloppesEnveloppeFichier() {
		return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType }
	 * 
	 */
	public ReponseAnnonceType createReponseAnnonceType() {
		return new ReponseAnnonceType();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Enveloppes.Enveloppe }
	 * 
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe createReponseAnnonceTypeEnveloppesEnveloppe() {
		return new ReponseAnnonceType.Enveloppes.Enveloppe();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.OperateurEconomique }
	 * 
	 */
	public ReponseAnnonceType.OperateurEconomique createReponseAnnonceTypeOperateurEconomique() {
		return new ReponseAnnonceType.OperateurEconomique();
	}

	/**
	 * Create an instance of {@link ReponsesAnnonce }
	 * 
	 */
	public ReponsesAnnonce createReponsesAnnonce() {
		// This is the root wrapper element. Its reponseAnnonce list stays null until
		// getReponseAnnonce() is first called.
		return new ReponsesAnnonce();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe }
	 * 
	 */
	public ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppeTypeEnveloppe() {
		return new ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Annonce }
	 * 
	 */
	public ReponseAnnonceType.Annonce createReponseAnnonceTypeAnnonce() {
		return new ReponseAnnonceType.Annonce();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Annonce.TypesEnveloppe }
	 * 
	 */
	public ReponseAnnonceType.Annonce.TypesEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppe() {
		return new ReponseAnnonceType.Annonce.TypesEnveloppe();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType.Enveloppes }
	 * 
	 */
	public ReponseAnnonceType.Enveloppes createReponseAnnonceTypeEnveloppes() {
		return new ReponseAnnonceType.Enveloppes();
	}

	/**
	 * Create an instance of {@link ReponseAnnonce }
	 * 
	 */
	public ReponseAnnonce createReponseAnnonce() {
		// ReponseAnnonce adds no fields to ReponseAnnonceType. Its only addition is the
		// ReponseAnnonce root element, so use it when one answer must be marshalled as a document
		// of its own.
		return new ReponseAnnonce();
	}

}
