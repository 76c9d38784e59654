/*
 * Signs blank A4 PDFs directly with SignaturePadesClient, using one key pair made once for all
 * tests. The signatures are then checked with SignaturePadesProc, along with the placement of the
 * signature widget. The first test covers the invisible, text, scanned-image and mixed styles,
 * absolute PDF coordinates as well as page percentages, and a one-byte change that must break
 * validity. The second test enables a time-stamp authority on the replacement server and checks
 * the embedded time-stamp token. Because the TSA client is held in a static field, it is reset by
 * reflection afterwards.
 */
package fr.ralvitia.signature.client.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.client.processor.SignaturePadesProc;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.securite.signature.VisualSignatureRectangle;
import fr.ralvitia.signature.test.CertificatsDeTest;
import fr.ralvitia.signature.test.ServeurRemplacement;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignaturePadesTest {

    @TempDir
    File dossier;

    /**
     * Shared by both tests and created once in biCle.
     */
    static KeyPair signataire;

    @BeforeAll
    static void biCle() throws Exception {
        signataire = CertificatsDeTest.biCle("Jean Testeur");
    }

    private File pdf(String nom, int pages) throws Exception {
        File fichier = new File(dossier, nom);
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++) {
            document.addPage(new PDPage(PDPage.PAGE_SIZE_A4));
        }
        document.save(fichier.getPath());
        document.close();
        return fichier;
    }

    /**
     * The signed copy is written next to the source as signe-<name>. The reason, place and text
     * are fixed, so only the layout arguments vary between calls.
     */
    private File signer(File source, VisualSignatureRectangle position, String style, String image, int page, String typePosition) throws Exception {
        File signe = new File(dossier, "signe-" + source.getName());
        SignaturePadesClient.signerFichierPdf(new FileInputStream(source), new FileOutputStream(signe), signataire.getCertificate(),
                signataire.getPrivateKey(), position, "Réponse", "Paris", "Signé par Jean Testeur", false, style, image, page, typePosition);
        return signe;
    }

    /**
     * Reads the widget rectangle of the first signature field, which is where a visible signature
     * sits; an invisible signature gives a box of zero width.
     */
    private static PDRectangle cadre(File signe) throws Exception {
        try (PDDocument document = PDDocument.load(signe)) {
            return ((PDSignatureField) document.getSignatureFields().get(0)).getWidget().getRectangle();
        }
    }

    /**
     * A 120×40 PNG encoded as Base64, passed as the image for the scanned and mixed styles.
     */
    private static String image() throws Exception {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.BLUE);
        image.getGraphics().fillRect(0, 0, 120, 40);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @Test
    void signatureVisibleOuNonEtVerifiee() throws Exception {
        File invisible = signer(pdf("invisible.pdf", 1), new VisualSignatureRectangle(0, 0, 0, 0), "invisible", null, 1, "pdf");
        List<InfosComplementairesCertificat> infos = SignaturePadesProc.verifier(invisible);
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getSignatureValide());
        assertEquals("Jean Testeur", infos.get(0).getSignatairePartiel());
        assertEquals(0, cadre(invisible).getWidth());

        // With typePosition "pdf" the box is given in PDF units, so its lower-left corner lands at
        // (100,100), within half a unit.
        File texte = signer(pdf("texte.pdf", 1), new VisualSignatureRectangle(100, 100, 300, 150), "standard", null, 1, "pdf");
        PDRectangle cadreTexte = cadre(texte);
        assertEquals(100, cadreTexte.getLowerLeftX(), 0.5);
        assertEquals(100, cadreTexte.getLowerLeftY(), 0.5);
        assertTrue(SignaturePadesProc.verifier(texte).get(0).getSignatureValide());

        // image scannée placée en pourcentage de la page 2 : de 10 à 40 % en largeur, de 80 à 90 % en hauteur
        File scannee = signer(pdf("scannee.pdf", 2), new VisualSignatureRectangle(10, 80, 40, 90), "scannee", image(), 2, "pourcentage");
        PDRectangle cadreImage = cadre(scannee);
        float largeur = PDPage.PAGE_SIZE_A4.getWidth();
        float hauteur = PDPage.PAGE_SIZE_A4.getHeight();
        // A4 measures about 595.3 by 841.9 units, so the box should start near x = 59.5 and its
        // top should sit near y = 757.7.
        assertEquals(0.10 * largeur, cadreImage.getLowerLeftX(), 0.5);
        assertEquals(0.90 * hauteur, cadreImage.getUpperRightY(), 0.5);
        // Only the lower bound in y (80 %) and the upper bound in x (40 %) are checked, with half
        // a unit of slack, so the image may sit inside the requested box without filling it.
        assertTrue(cadreImage.getLowerLeftY() >= 0.80 * hauteur - 0.5 && cadreImage.getUpperRightX() <= 0.40 * largeur + 0.5);
        assertTrue(SignaturePadesProc.verifier(scannee).get(0).getSignatureValide());

        File mixte = signer(pdf("mixte.pdf", 1), new VisualSignatureRectangle(50, 400, 250, 500), "mixte", image(), 1, "pdf");
        assertEquals(50, cadre(mixte).getLowerLeftX(), 0.5);
        assertEquals(400, cadre(mixte).getLowerLeftY(), 0.5);

        // une signature dont le document a changé n'est plus valide
        byte[] octets = java.nio.file.Files.readAllBytes(texte.toPath());
        // Turning the first /MediaBox key into /mediaBox changes one byte of the signed document,
        // which must make the signature invalid.
        int position = new String(octets, "ISO-8859-1").indexOf("/MediaBox");
        octets[position + 1] = 'm';
        java.nio.file.Files.write(texte.toPath(), octets);
        assertFalse(SignaturePadesProc.verifier(texte).get(0).getSignatureValide());
    }

    @Test
    void signatureHorodatee() throws Exception {
        try (ServeurRemplacement serveur = new ServeurRemplacement(new File(dossier, "serveur"))) {
            // The constructor is used only to install a TSA client pointing at the replacement
            // server's /tsa endpoint, with empty credentials.
            new SignaturePadesClient(serveur.url() + "/tsa", "", "");
            File signe = signer(pdf("horodate.pdf", 1), new VisualSignatureRectangle(0, 0, 0, 0), "invisible", null, 1, "pdf");
            // The authority certificate is the one the replacement server keeps under tsa/tsa.crt.
            X509Certificate autorite = CertificatsDeTest.certificat(new File(serveur.dossier, "tsa/tsa.crt"));
            try (PDDocument document = PDDocument.load(signe)) {
                PDSignature signature = document.getSignatureDictionaries().get(0);
                CMSSignedData cms = new CMSSignedData(signature.getContents(new FileInputStream(signe)));
                SignerInformation signant = cms.getSignerInfos().getSigners().iterator().next();
                // The time-stamp token sits in the signer's unsigned attributes as the signature
                // time-stamp attribute; its first value is rebuilt as CMS.
                TimeStampToken jeton = new TimeStampToken(new CMSSignedData(signant.getUnsignedAttributes()
                        .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                jeton.validate(new JcaSimpleSignerInfoVerifierBuilder().build(autorite));
                // The stamp must cover the signature value: its message imprint has to equal the
                // SHA-1 of the signer's signature bytes.
                assertTrue(java.util.Arrays.equals(MessageDigest.getInstance("SHA-1").digest(signant.getSignature()),
                        jeton.getTimeStampInfo().getMessageImprintDigest()));
            } finally {
                // tsaClient is static, which is why it is set with a null target. Clearing it in
                // finally, even on failure, keeps later signatures from being time-stamped.
                java.lang.reflect.Field tsa = SignaturePadesClient.class.getDeclaredField("tsaClient");
                tsa.setAccessible(true);
                tsa.set(null, null);
            }
        }
    }
}
