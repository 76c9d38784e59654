package fr.ralvitia.signature.client.xml.annonce;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the fr.ralvitia.signature.client.xml.annonce
 * package.
 *
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: fr.ralvitia.signature.client.xml.annonce
	 *
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Enveloppes }
	 *
	 */
	public ReponseAnnonceType.Enveloppes createReponseAnnonceTypeEnveloppes() {
		// JAXB finds this class through @XmlRegistry and may call these methods to create objects
		// while unmarshalling. Each method only calls the no-argument constructor and sets no
		// field.
		return new ReponseAnnonceType.Enveloppes();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier }
	 *
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier createReponseAnnonceTypeEnveloppesEnveloppeFichier() {
		return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Annonce }
	 *
	 */
	public ReponseAnnonceType.Annonce createReponseAnnonceTypeAnnonce() {
		return new ReponseAnnonceType.Annonce();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Annonce.TypesEnveloppe }
	 *
	 */
	public ReponseAnnonceType.Annonce.TypesEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppe() {
		return new ReponseAnnonceType.Annonce.TypesEnveloppe();
	}

	/**
	 * Create an instance of {@link ReponseAnnonceType }
	 *
	 */
	public ReponseAnnonceType createReponseAnnonceType() {
		return new ReponseAnnonceType();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Enveloppes.Enveloppe }
	 *
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe createReponseAnnonceTypeEnveloppesEnveloppe() {
		return new ReponseAnnonceType.Enveloppes.Enveloppe();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement }
	 *
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrement() {
		return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonce }
	 *
	 */
	public ReponseAnnonce createReponseAnnonce() {
		// ReponseAnnonce is the root element. It adds nothing to ReponseAnnonceType.
		return new ReponseAnnonce();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement }
	 *
	 */
	public ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement createReponseAnnonceTypeEnveloppesEnveloppeFichierBlocsChiffrementBlocChiffrement() {
		return new ReponseAnnonceType.Enveloppes.Enveloppe.Fichier.BlocsChiffrement.BlocChiffrement();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.OperateurEconomique }
	 *
	 */
	public ReponseAnnonceType.OperateurEconomique createReponseAnnonceTypeOperateurEconomique() {
		return new ReponseAnnonceType.OperateurEconomique();
	}

	/**
	 * Create an instance of
	 * {@link ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe }
	 *
	 */
	public ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe createReponseAnnonceTypeAnnonceTypesEnveloppeTypeEnveloppe() {
		return new ReponseAnnonceType.Annonce.TypesEnveloppe.TypeEnveloppe();
	}

	/**
	 * Create an instance of
	 * {@link ReponsesAnnonce }
	 *
	 */
	public ReponsesAnnonce createReponsesAnnonce() {
		// Root element wrapping one or more ReponseAnnonce elements.
		return new ReponsesAnnonce();
	}

}
