/*
 * Writes and reads DonneesXML in the format above. creerEnveloppeXml builds the text by
 * concatenation, Base64-encoding the certificate DER, the RSA-encrypted key and IV, and the
 * ciphertext. chargerEnveloppeXml parses it with DOM and rebuilds one ClefIV per Destinataire
 * element, then the data. Every value is Base64, so the text needs no XML escaping.
 */
package fr.ralvitia.signature.commun.securite.chiffrement;

import fr.ralvitia.signature.commun.util.CertificatUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.iharder.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Format d'un bloc chiffré, en UTF-8, toutes les valeurs en Base64 :
 * <pre>
 * &lt;EnveloppeXML&gt;
 *   &lt;Destinataire&gt;&lt;Certificat&gt;certificat DER&lt;/Certificat&gt;&lt;Clef&gt;clé chiffrée RSA&lt;/Clef&gt;&lt;IV&gt;IV chiffré RSA&lt;/IV&gt;&lt;/Destinataire&gt;
 *   ... (un par certificat destinataire)
 *   &lt;Donnees&gt;données chiffrées AES-CBC&lt;/Donnees&gt;
 * &lt;/EnveloppeXML&gt;
 * </pre>
 */
public final class EnveloppeXML {

    /**
     * Tag names shared by the writer and the reader; changing one alters the format, so envelopes
     * written before would no longer load.
     */
    private static final String RACINE = "EnveloppeXML";
    private static final String DESTINATAIRE = "Destinataire";
    private static final String CERTIFICAT = "Certificat";
    private static final String CLEF = "Clef";
    private static final String IV = "IV";
    private static final String DONNEES = "Donnees";

    private EnveloppeXML() {
    }

    public static byte[] creerEnveloppeXml(DonneesXML donneesXML) throws CertificateEncodingException {
        // The declared UTF-8 matches the encoding used by getBytes at the end.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + RACINE + ">");
        for (ClefIV clefIV : donneesXML.getClefIVs()) {
            xml.append('<').append(DESTINATAIRE).append('>');
            element(xml, CERTIFICAT, clefIV.getCertificat().getEncoded());
            element(xml, CLEF, clefIV.getClef());
            element(xml, IV, clefIV.getIv());
            xml.append("</").append(DESTINATAIRE).append('>');
        }
        // The data element follows all recipient elements, directly under the root.
        element(xml, DONNEES, donneesXML.getDonneesChiffrees());
        xml.append("</").append(RACINE).append('>');
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static DonneesXML chargerEnveloppeXml(byte[] enveloppe) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(enveloppe));
        List<ClefIV> clefIVs = new ArrayList<ClefIV>();
        // Matches all descendants in document order, so the ClefIV list keeps the order in which
        // recipients were written.
        NodeList destinataires = document.getElementsByTagName(DESTINATAIRE);
        for (int i = 0; i < destinataires.getLength(); i++) {
            Element destinataire = (Element) destinataires.item(i);
            // Key and IV are Base64-decoded here. The certificate is passed as Base64 text to
            // CertificatUtil.getX509Certificate.
            clefIVs.add(new ClefIV(Base64.decode(texte(destinataire, CLEF)), Base64.decode(texte(destinataire, IV)),
                    CertificatUtil.getX509Certificate(texte(destinataire, CERTIFICAT))));
        }
        return new DonneesXML(clefIVs, Base64.decode(texte(document.getDocumentElement(), DONNEES)));
    }

    private static void element(StringBuilder xml, String nom, byte[] valeur) {
        xml.append('<').append(nom).append('>').append(Base64.encodeBytes(valeur)).append("</").append(nom).append('>');
    }

    private static String texte(Element parent, String nom) {
        // Takes the first matching descendant. A missing tag makes item(0) null, and the call then
        // fails with NullPointerException.
        return parent.getElementsByTagName(nom).item(0).getTextContent();
    }
}
