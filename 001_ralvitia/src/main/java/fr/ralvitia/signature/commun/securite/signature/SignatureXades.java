/*
 * Produces a detached XAdES-BES signature over a digest the caller has already computed, and
 * checks such signatures against a file or a list of hex digests. signer builds the
 * xades:QualifyingProperties in a new DOM, places them in a ds:Object and signs two references
 * with RSA: the caller's digest, taken as is, and the SignedProperties after exclusive
 * canonicalisation. Both references use the one digest algorithm passed in. Both public verifier
 * overloads reach the private one with exactly one of list or file non-null. That method validates
 * the signature value and the SignedProperties reference through the XMLDSig API and compares
 * every other reference's digest itself.
 */
package fr.ralvitia.signature.commun.securite.signature;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosVerificationCertificat;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.io.HashUtil;
import fr.ralvitia.signature.logging.LogManager;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Signature XAdES-BES détachée d'une empreinte calculée par l'appelant, et sa vérification.
 */
public final class SignatureXades {

    /**
     * Namespace of every xades: element written here and of the SignedProperties lookup in
     * verifier.
     */
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    /**
     * Type URI set on the SignedProperties reference; verifier relies on it to tell that reference
     * from the data one.
     */
    private static final String TYPE_SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

    private SignatureXades() {
    }

    /**
     * @param uriFichier URI du fichier signé, null pour une empreinte seule (référence sans URI).
     * @return la signature XML (UTF-8, avec déclaration XML).
     */
    public static String signer(KeyPair keyPair, byte[] empreinte, URI uriFichier, Date dateSignature, TypeAlgorithmHash typeAlgorithmHash) throws Exception {
        final X509Certificate certificat = keyPair.getCertificate();
        // One UUID ties the two Ids together: for id u, Target is #Signature-u, which is the Id
        // given to ds:Signature, and the second reference points at #SignedProperties-u.
        final String id = UUID.randomUUID().toString();
        final String idSignature = "Signature-" + id;
        final String idSignedProperties = "SignedProperties-" + id;
        final Document document = nouveauDocumentBuilderFactory().newDocumentBuilder().newDocument();
        document.setXmlStandalone(true);

        // xades:QualifyingProperties / SignedProperties / SignedSignatureProperties
        final Element qualifyingProperties = document.createElementNS(XADES, "xades:QualifyingProperties");
        // The prefix is declared as a real attribute, since createElementNS alone puts no
        // declaration into the DOM that gets canonicalised and serialised.
        qualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
        qualifyingProperties.setAttribute("Target", "#" + idSignature);
        final Element signedProperties = ajouter(qualifyingProperties, XADES, "xades:SignedProperties", null);
        signedProperties.setAttribute("Id", idSignedProperties);
        final Element signedSignatureProperties = ajouter(signedProperties, XADES, "xades:SignedSignatureProperties", null);
        // Truncation drops the fraction of a second, so Instant.toString gives a UTC ISO-8601
        // value ending in Z, down to whole seconds.
        ajouter(signedSignatureProperties, XADES, "xades:SigningTime", dateSignature.toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
        final Element cert = ajouter(ajouter(signedSignatureProperties, XADES, "xades:SigningCertificate", null), XADES, "xades:Cert", null);
        final Element certDigest = ajouter(cert, XADES, "xades:CertDigest", null);
        ajouter(certDigest, XMLSignature.XMLNS, "ds:DigestMethod", null).setAttribute("Algorithm", typeAlgorithmHash.getUriDigest());
        // Digest of the certificate's DER encoding, with the same algorithm as the references,
        // stored in Base64 just below.
        final byte[] empreinteCertificat = MessageDigest.getInstance(typeAlgorithmHash.getAlgorithme()).digest(certificat.getEncoded());
        ajouter(certDigest, XMLSignature.XMLNS, "ds:DigestValue", Base64.getEncoder().encodeToString(empreinteCertificat));
        final Element issuerSerial = ajouter(cert, XADES, "xades:IssuerSerial", null);
        // The issuer is written in the RFC 2253 form of X500Principal.getName, and the serial as a
        // decimal string.
        ajouter(issuerSerial, XMLSignature.XMLNS, "ds:X509IssuerName", certificat.getIssuerX500Principal().getName());
        ajouter(issuerSerial, XMLSignature.XMLNS, "ds:X509SerialNumber", certificat.getSerialNumber().toString());

        // XMLDSig is the JDK provider. The caller's digest is declared under typeAlgorithmHash's
        // DigestMethod, so it must come from that algorithm, which gives 20 bytes for SHA-1.
        // verifier compares these bytes directly. A null URI gives a reference with no URI
        // attribute.
        final XMLSignatureFactory fabrique = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        // l'empreinte fournie est reprise telle quelle : les données ne sont pas déréférencées
        final Reference referenceDonnees = fabrique.newReference(uriFichier != null ? uriFichier.toString() : null,
                fabrique.newDigestMethod(typeAlgorithmHash.getUriDigest(), null), null, null, null, empreinte);
        // Digested at signing time from the SignedProperties element, which is resolved through
        // the Id registered on the context before sign.
        final Reference referenceSignedProperties = fabrique.newReference("#" + idSignedProperties,
                fabrique.newDigestMethod(typeAlgorithmHash.getUriDigest(), null),
                List.of(fabrique.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                TYPE_SIGNED_PROPERTIES, null);
        // The signature method URI is an RSA one, so the private key must be an RSA key.
        final SignedInfo signedInfo = fabrique.newSignedInfo(
                fabrique.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fabrique.newSignatureMethod(typeAlgorithmHash.getUriSignatureRsa(), null),
                List.of(referenceDonnees, referenceSignedProperties));
        final KeyInfoFactory fabriqueKeyInfo = fabrique.getKeyInfoFactory();
        // Only the signer certificate goes into KeyInfo; verifier takes its public key from there.
        final KeyInfo keyInfo = fabriqueKeyInfo.newKeyInfo(List.of(fabriqueKeyInfo.newX509Data(List.of(certificat))));
        // The QualifyingProperties element already belongs to document, so it can be placed inside
        // the ds:Object when the signature is marshalled.
        final XMLObject objet = fabrique.newXMLObject(List.of(new DOMStructure(qualifyingProperties)), null, null, null);
        final XMLSignature signature = fabrique.newXMLSignature(signedInfo, keyInfo, List.of(objet), idSignature, null);

        // With the empty document as parent, the ds:Signature becomes its root element.
        final DOMSignContext contexte = new DOMSignContext(keyPair.getPrivateKey(), document);
        contexte.setDefaultNamespacePrefix("ds");
        // A DOM built in code has no schema declaring Id as an ID attribute. Without this call,
        // #SignedProperties-u cannot be dereferenced during sign.
        contexte.setIdAttributeNS(signedProperties, null, "Id");
        signature.sign(contexte);

        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        final StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return xml.toString();
    }

    /**
     * Vérifie la signature et qu'elle porte sur l'une des empreintes hexadécimales données.
     */
    public static InfosVerificationCertificat verifier(String signatureXml, List<String> hashsHexadecimaux) throws Exception {
        return verifier(signatureXml, hashsHexadecimaux, null);
    }

    /**
     * Vérifie la signature et qu'elle porte sur le fichier donné.
     */
    public static InfosVerificationCertificat verifier(String signatureXml, File fichier) throws Exception {
        return verifier(signatureXml, null, fichier);
    }

    /**
     * La valeur de signature et la référence aux SignedProperties sont validées par l'API
     * XMLDSig ; la référence aux données n'est pas déréférencée : son empreinte est comparée à
     * celle attendue (fichier ou liste d'empreintes).
     */
    private static InfosVerificationCertificat verifier(String signatureXml, List<String> hashsHexadecimaux, File fichier) throws Exception {
        // Namespace-aware parsing is needed because every lookup below goes by namespace URI.
        final Document document = nouveauDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(signatureXml)));
        // Only the first ds:Signature in the document is checked.
        final Element elementSignature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        final XMLSignatureFactory fabrique = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        final Node noeudKeyInfo = elementSignature.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);
        // The validation key is the public key of the certificate embedded in the signature
        // itself.
        final X509Certificate certificat = lireCertificat(fabrique.getKeyInfoFactory().unmarshalKeyInfo(new DOMStructure(noeudKeyInfo)));

        final DOMValidateContext contexte = new DOMValidateContext(certificat.getPublicKey(), elementSignature);
        // la validation sécurisée du JDK refuse SHA-1 et les URI file:
        contexte.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // Same Id registration as in signer, since a parsed document without a schema has no ID
        // attributes either.
        contexte.setIdAttributeNS((Element) document.getElementsByTagNameNS(XADES, "SignedProperties").item(0), null, "Id");
        final XMLSignature signature = fabrique.unmarshalXMLSignature(contexte);

        // Only the signature value is validated here, not the whole XMLSignature, so the data
        // reference is never dereferenced. Each reference is handled in the loop below.
        boolean valide = signature.getSignatureValue().validate(contexte);
        boolean couvreDonnees = false;
        for (final Reference reference : signature.getSignedInfo().getReferences()) {
            // Any reference without the SignedProperties type counts as a data reference.
            if (TYPE_SIGNED_PROPERTIES.equals(reference.getType())) {
                valide &= reference.validate(contexte);
            } else if (fichier != null) {
                // The file is hashed with the algorithm named by the reference's own DigestMethod;
                // an unknown URI throws IllegalArgumentException.
                final byte[] empreinte = HashUtil.genererHashShaBinaire(typeAlgorithmHash(reference.getDigestMethod().getAlgorithm()), fichier);
                // The result is OR-accumulated, so one matching data reference is enough.
                couvreDonnees |= MessageDigest.isEqual(reference.getDigestValue(), empreinte);
            } else {
                // Every expected hash is tried against the reference: with digests X and Y listed,
                // a reference holding Y matches. An empty list leaves couvreDonnees false.
                for (String hash : hashsHexadecimaux) {
                    couvreDonnees |= MessageDigest.isEqual(reference.getDigestValue(), HashUtil.convertirHexadecimalEnBinaire(hash));
                }
            }
        }

        final InfosVerificationCertificat infos = CertificatUtil.extraireInformations(certificat, new InfosVerificationCertificat());
        // Both checks must pass. A correct signature over a file that has since changed gives
        // valide true and couvreDonnees false, so the result is invalid and a warning is logged.
        infos.setSignatureValide(valide && couvreDonnees);
        if (!infos.getSignatureValide()) {
            LogManager.getInstance().afficherMessageWarning("Signature XAdES invalide (valeur de signature ou propriétés signées : " + valide
                    + ", données couvertes : " + couvreDonnees + ")", SignatureXades.class);
        }
        return infos;
    }

    private static DocumentBuilderFactory nouveauDocumentBuilderFactory() {
        final DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
        fabrique.setNamespaceAware(true);
        return fabrique;
    }

    private static Element ajouter(Element parent, String espaceNoms, String nom, String texte) {
        final Element element = parent.getOwnerDocument().createElementNS(espaceNoms, nom);
        if (texte != null) {
            element.setTextContent(texte);
        }
        parent.appendChild(element);
        return element;
    }

    private static X509Certificate lireCertificat(KeyInfo keyInfo) {
        // The first X509Certificate in any X509Data is used; other KeyInfo content is ignored.
        for (Object contenu : keyInfo.getContent()) {
            if (contenu instanceof X509Data) {
                for (Object donnee : ((X509Data) contenu).getContent()) {
                    if (donnee instanceof X509Certificate) {
                        return (X509Certificate) donnee;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Aucun certificat X509 dans le KeyInfo de la signature XAdES");
    }

    /**
     * Reverse lookup from a DigestMethod URI; with SHA1 the only constant, any other URI throws.
     */
    private static TypeAlgorithmHash typeAlgorithmHash(String uriDigest) {
        for (TypeAlgorithmHash type : TypeAlgorithmHash.values()) {
            if (type.getUriDigest().equals(uriDigest)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Algorithme d'empreinte non supporté : " + uriDigest);
    }
}
