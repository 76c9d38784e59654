/*
 * Produces PAdES signatures in two ways with BouncyCastle CMS and PDFBox. The first is a detached
 * CMS signature over a hash given as hex. The second is a full incremental signature written into
 * a PDF stream, optionally with a visible stamp. Both paths build a SHA256withRSA signer with the
 * one certificate embedded, and both add a timestamp when the static TSA client has been set by
 * the three-argument constructor. Hash signatures are written to two files in the working
 * directory and kept in a static map by identifier, which getAllPadesSignatureBytes copies out,
 * while PDF signing stages data through two temporary files that are removed afterwards.
 */
package fr.ralvitia.signature.client.bean;

import fr.ralvitia.pdfboxhelpers.CMSProcessableInputStream;
import fr.ralvitia.pdfboxhelpers.PDVisibleSigProperties;
import fr.ralvitia.pdfboxhelpers.PDVisibleSignDesigner;
import fr.ralvitia.pdfboxhelpers.PdfPKCS7;
import fr.ralvitia.signature.client.commun.util.FichiersTemporaires;
import fr.ralvitia.signature.client.processor.TSAClient;
import fr.ralvitia.signature.commun.securite.signature.SignaturePades;
import fr.ralvitia.signature.commun.securite.signature.VisualSignatureRectangle;
import fr.ralvitia.signature.logging.LogManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import net.iharder.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

/**
 * The signing methods are static, so instances matter only for setting the shared timestamp client
 * through the constructor.
 */
public class SignaturePadesClient extends SignaturePades {

    /**
     * Used by both signing paths, so the private key must be an RSA key; a content signer is built
     * from it on each call.
     */
    private static final String ALGORITHME_SIGNATURE = "SHA256withRSA";

    /**
     * Static and shared by every instance and by the static signing methods: it is set only by the
     * three-argument constructor with a non-empty URL, and once set it stays in use for all later
     * signatures until another such constructor replaces it. While it is null, no timestamp is
     * added.
     */
    private static TSAClient tsaClient;

    /**
     * Last detached signature for each identifier, filled by signerHashPades; signing the same
     * identifier again replaces the earlier bytes, and entries last as long as the class.
     */
    private static final Map<String, byte[]> padesSignatures = new HashMap<>();

    /**
     * Leaves tsaClient as it is, whether null or set by an earlier instance.
     */
    public SignaturePadesClient() {
    }

    /**
     * An empty URL skips setup and keeps any client set before; a malformed URL throws before
     * tsaClient is touched.
     */
    public SignaturePadesClient(String urlTimeStamping, String username, String password) throws MalformedURLException, NoSuchAlgorithmException {
        if (!urlTimeStamping.isEmpty()) {
            URL url = new URL(urlTimeStamping);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            tsaClient = new TSAClient(url, username, password, md);
        }
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "0aff" gives {0x0A, (byte) 0xFF}. The
     * length must be even, since with an odd length charAt(i + 1) runs past the end on the last
     * pair.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                  + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Resolves nom against the canonical working directory and throws if the canonical result lies
     * outside it or is the directory itself. For example "signature_pades_/../../x.pkcs7" resolves
     * to x.pkcs7 in the parent of the working directory and is rejected, while a plain file name
     * is kept.
     */
    private static File fichierDansRepertoireCourant(String nom) throws IOException {
        File base = new File("").getCanonicalFile();
        File fichier = new File(base, nom).getCanonicalFile();
        if (!fichier.toPath().startsWith(base.toPath()) || fichier.equals(base)) {
            throw new IOException("Invalid signature file name: " + nom);
        }
        return fichier;
    }

    /**
     * Writes the raw DER bytes to a .pkcs7 file, then the same bytes Base64-encoded inside a CDATA
     * section of a small XML file, both named from the identifier. Any IOException, including a
     * rejected name, is only logged, so the caller still gets its signature and map entry even
     * when no file was written; files left from the same identifier are overwritten.
     */
    private static void saveSignatureFiles(String identifiant, byte[] signatureBytes) {
        try {
            File outPkcs7 = fichierDansRepertoireCourant("signature_pades_" + identifiant + ".pkcs7");
            try (FileOutputStream fosPkcs7 = new FileOutputStream(outPkcs7)) {
                fosPkcs7.write(signatureBytes);
            }

            String b64 = Base64.encodeBytes(signatureBytes);

            File outXml = fichierDansRepertoireCourant("signature_pades_" + identifiant + ".xml");
            try (PrintWriter pw = new PrintWriter(new FileOutputStream(outXml))) {
                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                pw.println("<signature id=\"" + identifiant + "\">");
                pw.println("<![CDATA[" + b64 + "]]>");
                pw.println("</signature>");
            }
            LogManager.getInstance().afficherMessageInfo(
                "Detached PAdES signature saved: " + outPkcs7.getAbsolutePath(), SignaturePadesClient.class);
        } catch (IOException e) {
            LogManager.getInstance().afficherMessageErreur(
                "Error saving signature files: " + e.getMessage(), SignaturePadesClient.class);
        }
    }

    /**
     * Signs a hash computed elsewhere rather than a document: hashFichier must be hex, and
     * certificat must be an X509Certificate because it is cast when the signer info is built. Any
     * failure, including that cast, comes back wrapped in a single Exception.
     */
    public static byte[] signerHashPades(String identifiant, String hashFichier,
                                         Certificate certificat, PrivateKey clefPrivee) throws Exception {
        LogManager.getInstance().afficherMessageInfo(
            "Creating detached PAdES signature for hash: " + hashFichier,
            SignaturePadesClient.class);

        byte[] hashBytes = hexStringToByteArray(hashFichier);

        List<Certificate> certList = Arrays.asList(certificat);
        try {
            Store certs = new JcaCertStore(certList);

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

            ContentSigner shasigner = new JcaContentSignerBuilder(ALGORITHME_SIGNATURE).build(clefPrivee);

            JcaSignerInfoGeneratorBuilder signerBuilder = new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build());

            ASN1EncodableVector signedAttrs = new ASN1EncodableVector();

            signedAttrs.add(new Attribute(CMSAttributes.contentType,
                new DERSet(PKCSObjectIdentifiers.data)));

            // The supplied hash becomes the messageDigest signed attribute, so the RSA signature
            // covers these bytes and not a digest of content. The signer records SHA-256 as its
            // digest algorithm, so the hash given should have been made with SHA-256 for a
            // verifier to match it.
            signedAttrs.add(new Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(hashBytes))));

            // The default generator keeps the attributes already in this table and adds only the
            // standard ones that are absent, so the contentType and messageDigest above are the
            // ones signed.
            signerBuilder.setSignedAttributeGenerator(
                new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttrs)));

            gen.addSignerInfoGenerator(signerBuilder.build(shasigner, (X509Certificate) certificat));

            gen.addCertificates(certs);

            // CMSAbsentContent with encapsulate false yields a detached structure with no content,
            // which is why the messageDigest attribute has to be supplied by hand.
            CMSSignedData sigData = gen.generate(new CMSAbsentContent(), false);

            // The timestamp is an unsigned attribute, so adding it after generate does not change
            // what the RSA signature covers.
            if (tsaClient != null) {
                sigData = signTimeStamps(sigData);
            }

            byte[] signatureBytes = sigData.getEncoded();

            // Saving to disk runs before the map entry is stored, but its errors are swallowed, so
            // the entry is stored either way.
            saveSignatureFiles(identifiant, signatureBytes);

            padesSignatures.put(identifiant, signatureBytes);

            return signatureBytes;
        } catch (Exception e) {
            throw new Exception("Error creating detached PAdES signature", e);
        }
    }

    /**
     * Same as the full overload, with no read-progress callback.
     */
    public static void signerFichierPdf(InputStream source, OutputStream destination,
                                        java.security.cert.Certificate certificat, PrivateKey clefPrivee,
                                        VisualSignatureRectangle positionSignature, String raison,
                                        String lieu, String texte, boolean texteInclutDate,
                                        String signatureVisible, String signatureBase64Image, int page, String typePosition) throws IOException {
        signerFichierPdf(source, destination, certificat, clefPrivee, positionSignature, raison, lieu, texte, texteInclutDate, signatureVisible, signatureBase64Image,
                page, typePosition, null);
    }

    /**
     * Creates the two temporary files this call works on and deletes them in finally, whether
     * signing succeeds or throws. The source and destination streams are closed further down, so
     * the caller must not expect to reuse them.
     */
    public static void signerFichierPdf(InputStream source, OutputStream destination,
                                        java.security.cert.Certificate certificat, PrivateKey clefPrivee,
                                        VisualSignatureRectangle positionSignature, String raison,
                                        String lieu, String texte, boolean texteInclutDate,
                                        String signatureVisible, String signatureBase64Image, int page, String typePosition,
                                        FichierEntreeTamponne.SuiviLecture suivi) throws IOException {
        File document = File.createTempFile("fichier_pdf_applet_original_", ".pdf");
        File outputDocument = File.createTempFile("fichier_pdf_applet_original_signed_", ".pdf");
        try {
            signerFichierPdf(source, destination, certificat, clefPrivee, positionSignature, raison, lieu, texte, texteInclutDate, signatureVisible,
                    signatureBase64Image, page, typePosition, suivi, document, outputDocument);
        } finally {
            FichiersTemporaires.supprimer(document, outputDocument);
        }
    }

    /**
     * Runs in three stages. The first copies the source into document and document into
     * outputDocument, and the second loads document, adds the signature and has saveIncremental
     * append the update through fos. The third copies outputDocument to destination, and since fos
     * spans the first two stages their order must be kept.
     */
    private static void signerFichierPdf(InputStream source, OutputStream destination,
                                         java.security.cert.Certificate certificat,
                                         PrivateKey clefPrivee,
                                         VisualSignatureRectangle positionSignature, String raison,
                                         String lieu, String texte, boolean texteInclutDate,
                                         String signatureVisible, String signatureBase64Image, int page, String typePosition,
                                         FichierEntreeTamponne.SuiviLecture suivi,
                                         File document,
                                         File outputDocument) throws IOException {
        FileOutputStream documentSourceOutputStream = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            documentSourceOutputStream = new FileOutputStream(document);
            // The source is fully drained to disk first; PDFBox later loads the document from this
            // file, not from the stream.
            IOUtils.copy(source, documentSourceOutputStream);
            fis = new FileInputStream(document);
            // fos is not closed in the finally below. It stays open until saveIncremental has
            // written to it, and is closed after that, or here when the copy fails.
            fos = new FileOutputStream(outputDocument);
            // fos now holds a full copy of the original PDF, so the incremental update written
            // later by saveIncremental lands after the original bytes in the same file.
            IOUtils.copy(fis, fos);
        } catch (IOException e) {
            IOUtils.closeQuietly(fos);
            throw e;
        } finally {
            // The caller's source stream is closed here even on success.
            IOUtils.closeQuietly(source);
            IOUtils.closeQuietly(documentSourceOutputStream);
            IOUtils.closeQuietly(fis);
        }
        PDDocument doc = null;
        try {
            // fis is reused: it now reads outputDocument through FichierEntreeTamponne, which is
            // given the optional suivi, and serves as the input of saveIncremental.
            fis = new FichierEntreeTamponne(outputDocument, suivi);
            doc = PDDocument.load(document);
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE); //default filter
            // The detached subfilter matches the CMS built in sign, which holds no copy of the
            // content and covers only the byte ranges PDFBox passes in.
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setReason(raison);

            signature.setLocation(lieu);
            // The same Calendar is the signature date and, in the text-only stamp, the printed
            // time, so the two agree.
            Calendar cal = Calendar.getInstance();

            signature.setSignDate(cal);

            SignatureOptions signatureOptions = new SignatureOptions();

            // Any value other than "invisible" produces a visible stamp on the given page; the
            // rectangle is read only in this branch.
            if (!"invisible".equals(signatureVisible)) {
                signatureOptions.setPage(page);
                float right = positionSignature.getRight();
                float left = positionSignature.getLeft();
                float top = positionSignature.getTop();
                float bottom = positionSignature.getBottom();
                PDVisibleSignDesigner visibleSig = new PDVisibleSignDesigner(doc, page);
                // In absolute mode the rectangle is used as given, with top above bottom, so
                // height is top minus bottom.
                float width = right - left;
                float height = top - bottom;
                // In "pourcentage" mode the rectangle is given in percent, with top and bottom
                // measured from the bottom edge and converted to distances from the top. For
                // example, on a 600x800 page with left 10, right 40, top 90 and bottom 80, this
                // gives left 60, right 240, top 80 and bottom 160, so width is 180, height is 80
                // and yAxis is top, 80: the image hangs from the top edge of the box.
                if (typePosition.equals("pourcentage")) {
                    right = (right * visibleSig.getPageWidth()) / 100;
                    left = (left * visibleSig.getPageWidth()) / 100;
                    top = ((100 - top) * visibleSig.getPageHeight()) / 100;
                    bottom = ((100 - bottom) * visibleSig.getPageHeight()) / 100;

                    width = right - left;
                    height = bottom - top;

                }
                // The signer name shown on the stamp is the CN of the certificate subject.
                String nom = PdfPKCS7.getSubjectFields((X509Certificate) certificat).getField("CN");
                BufferedImage imageSignature = null;
                VisualSignatureImage visualSignatureImage = new VisualSignatureImage();

                // Mode "mixte" needs a non-empty Base64 image: the scanned image is scaled to the
                // box, a 140x20 text image without a date is built, the embedded icon is joined to
                // that text, and the result is joined with the scanned image. Without an image
                // this mode falls through to the text-only stamp.
                if (signatureVisible.contentEquals("mixte") && signatureBase64Image != null && !signatureBase64Image.isEmpty()) {
                    byte[] decodedBytes = DatatypeConverter.parseBase64Binary(signatureBase64Image);
                    // Width and height are truncated to int for scaling, so a box 180.7 wide
                    // scales to 180.
                    BufferedImage imageScannee = visualSignatureImage.getScaledInstance(ImageIO.read(new ByteArrayInputStream(decodedBytes)), (int) width, (int) height, true);
                    BufferedImage imageTexte = visualSignatureImage.getVisibleSignature(140, 20, texte, nom, raison, lieu, null);
                    String iconCert = "iVBORw0KGgoAAAANSUhEUgAAABQAAAAeCAIAAACjcKk8AAAACXBIWXMAAAsSAAALEgHS3X78AAAGHklEQVR42nVVe0xTVxw+5dXad0tLW1pKH7a2pVCwPMujiMxnTIwZzu0fo8uyl4txJmY+ZtzijPvD4dQtZjifCZrpUAuK7/lEyktbQMACCrRCoe3tvS23pTy600JgWbaTm5Nzcs/3++7v+33ndwGKol6vF86Ix4Nh2GQ4PB4O+6IPXODRBRoO+8PhiXAYHvAiyDwEzCN9fr/L5WqpPNL7xWeOrz537Pyy//AhW9VJ+4mjY9/vt/140Hrp4pjLhfl8s/gIOBJmFulB6j/8oD1d1stnmgA4DcAlKvEPDuM4ACY6eXS10ZqVVrdlC+r3R3ijA0Ak5vO7vd5bWzd3l+SPrCqtpZFOpfBbyortK4xD7xnv5GefFIuOMagdmapaFqut7gYeCiFu9xyz2+1u27VjZMOqwdXLqikJzZlqfN2K4IpSfEWpf2VpqKw4uLqk2aCvTIi9DcDDTRVIKDRLDqAMz/Z+41y/0r52+Yk4wtMsjX+V0VtW5CkuQMvhonA0J9OVp58sNzZnqI7Hx1qkyWO//oJgPvjJYHxmxrpjm/f9tdc49Co+ByktGDVku5YVeMqKUKNh2JDhXl44bNCP6NI8hZkmCd/EZfuK8pE3b6HOAAuH+3844Fxe+FsseLw4ecygG8rWjRTluvL1Y7lLXYZsTK+3Z2rsaUqHSm5ViOoSaQPlxe43/ZGcIXPb3l2OktzTcYSWJbIRfdqgVjmkUznUi4f16cOGrF6dbEAtfysTD8rFHVJRPTGmc1OF0+VCEQQEw+HHO7c7jHlnSHGNSok9JwOSvJGJbDp1n14zlKbsWiLqkQltUtFrIf85j30ZgN7v9iOTk163GwRmZtqv1dgy1be5zAdSYX+6olcu7lZJutSyrlRBt4jXI0l+lcLrFHC7hbymJFYNjTx4/apvehpWC2CwVJjvr/XrHlKIN9m019LkLqWkUyl+KeNa+ewmIaNNyn2ZzO7gsqwC1iM21STmD3e0o+Pj0GcABvDheH9jo0WnuZfEMjEpPTJxF4/bJGCak2ktHFprEr1FwGhlUSx8ZgOLeHdjhTcQgHWK1DliT7cbat6ydXO/lP+nkHOPTGylL2piUc1UcjOV1EQlWyjEZzzyoxTmdQalteYqPjU157CIU6C3g8GO2ut3+YlvMmR3kqgNiRQzlfickmAmx7fRSfcZxHsizotU/mEmvb25JTAx4Vlg9nphJGi105s3fwvAZRqpjkqs5zBukePriDHm1ERTIvl6iqhaKtkJQOu5c3hUrTlvR66k2x2Ynr6x8+uPAYDPvpiYagrpqURwT8yrTIjfRQAbAPgEgJ8BuLNmNfQWVGuBOTIw7GFp8QUCOEaK2w3ApwAciAF7AdhDAEdiCXCuIsaZKPENPJaz4RkaDMIWEAEj8HLjuLvrVYdmcSuTfJ9Dv0whHo0jnIgFvxMTaqmkGnLCBTLxEY/exuf2cFmjR39Co5oBNCqYNxTy1N8c1iiG01R2eWqHWNSYyHiRxLIIk/tFvGtc9l0e1yYRDEgk9lSxs7zMMzDoncvZ40ECAfTQQTw3O1hUhOfn+3L0mE6HaLW+DE23VHyRwXghTXUoJMMKxahW806aOnrlMhoKRXtYNGFfRUUga2mg0ADxweKSiRIjXmCYNhg65fLzdLo1RTSgkDvUKodW3c1mDmzfBq0BoEOgYzxms1OjHlMpPWkab7oWz83B9Fn+vLzp0mWNqeIrDFqrMKlLKulK4VtYtOcibue+Pf6pKYA4ndjMjONU1ctFpFd8jk0o6BclO2SSAZibWjmqVJyNBTWk+Ltx4Cmd9lKrtB3Y/85imauz59072JN7du+6D8CDBEIDKdbCorSxqFY2o0/AfZuRVq/TXiOTnqxZ2XexeqyvF5ucxPDAbIGBx+n0hUJ9588+ys97olU9SGI9iYlEeUonNRHAUOUR1O9zdvdAbf3TM7DvRkoT9WbU27PtfxyHphnrtY1YLX3nztSzabWwUTIpziYzOjER6dXR+zOLmZ2j9lzYY9g4jgUCMIvBmzfuZ+nMH23EgkHIg0TNGDn2D+TC72bOofAQ4olesgmvywW1nH+F/tcA/9rPxZpNbJ7wf8B/A5qzL9QWaflAAAAAAElFTkSuQmCC";
                    byte[] decodedBytesIcon = DatatypeConverter.parseBase64Binary(iconCert);
                    BufferedImage iconeCertificat = ImageIO.read(new ByteArrayInputStream(decodedBytesIcon));
                    BufferedImage texteAvecIcone = visualSignatureImage.joinBufferedImage(iconeCertificat, imageTexte, false);
                    imageSignature = visualSignatureImage.joinBufferedImage(imageScannee, texteAvecIcone, true);
                } else if (signatureVisible.contentEquals("scannee") && signatureBase64Image != null && !signatureBase64Image.isEmpty()) {
                    byte[] decodedBytes = DatatypeConverter.parseBase64Binary(signatureBase64Image);
                    imageSignature = visualSignatureImage.getScaledInstance(ImageIO.read(new ByteArrayInputStream(decodedBytes)), (int) width, (int) height, true);
                } else {
                    // Text-only stamp of 200x50; the signing time is passed only when
                    // texteInclutDate is false, and null otherwise.
                    imageSignature = visualSignatureImage.getVisibleSignature(200, 50, texte, nom, raison, lieu, texteInclutDate ? null : cal.getTime());
                }
                // In absolute mode bottom is measured from the bottom edge, so page height minus
                // bottom is a distance from the top, and the image height is then taken off so the
                // image ends at bottom. With page height 800, bottom 100 and an image 50 high,
                // yAxis is 650.
                float yAxis = typePosition.equals("pourcentage") ? top : visibleSig.getPageHeight() - bottom;
                if (!typePosition.equals("pourcentage")) {
                    yAxis -= imageSignature.getHeight();
                }
                visibleSig.signatureBufferedImage(imageSignature)
                        .xAxis(left)
                        .yAxis(yAxis);
                PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();
                signatureProperties.signerLocation(lieu)
                        .signatureReason(raison)
                        .visualSignEnabled(true)
                        .setPdVisibleSignature(visibleSig)
                        .buildSignature();
                signatureOptions.setVisualSignature(signatureProperties.getVisibleSignature());
            }

            // PDFBox calls sign while saving, with the byte ranges to be covered; the CMS
            // structure is built over that stream with default signed attributes and returned
            // without encapsulated content. Checked failures become a RuntimeException, which the
            // outer catch turns into an IOException.
            SignatureInterface signatureInterface = new SignatureInterface() {
                @Override
                public byte[] sign(InputStream content) throws IOException {
                    List<Certificate> certList = Arrays.asList(certificat);
                    CMSTypedData msg = new CMSProcessableInputStream(content);
                    try {
                        Store certs = new JcaCertStore(certList);
                        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                        ContentSigner shasigner = new JcaContentSignerBuilder(ALGORITHME_SIGNATURE).build(clefPrivee);
                        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(shasigner, (X509Certificate) certificat));

                        gen.addCertificates(certs);
                        CMSSignedData sigData = gen.generate(msg, false);

                        if (tsaClient != null) {
                            sigData = signTimeStamps(sigData);
                        }

                        return sigData.getEncoded();
                    } catch (Exception e) {
                        throw new RuntimeException("Problem while preparing signature", e);
                    }
                }
            };

            doc.addSignature(signature, signatureInterface, signatureOptions);
            // Reads the original through fis and writes the signed update to fos, which was left
            // open from the first stage for this call.
            doc.saveIncremental(fis, fos);
            // doc is closed again quietly in finally, so an exception before this line still
            // releases it.
            doc.close();
        } catch (Exception e) {
            // Every failure in this stage, such as a bad image, a non-X509 certificate or a
            // signing error, reaches the caller as an IOException.
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(doc);
        }

        try {
            // Third stage: the signed file is streamed to destination, which is flushed and then
            // closed here even on success.
            fis = new FileInputStream(outputDocument);
            IOUtils.copy(fis, destination);
            destination.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(destination);
        }
    }

    /**
     * Replaces each signer with a timestamped copy and rebuilds the signed data around the new
     * signer store, keeping the content and certificates.
     */
    private static CMSSignedData signTimeStamps(CMSSignedData signedData) throws IOException, TSPException {
        SignerInformationStore signerStore = signedData.getSignerInfos();
        List<SignerInformation> newSigners = new ArrayList<>();

        for (SignerInformation signer : signerStore.getSigners()) {
            newSigners.add(signTimeStamp(signer));
        }

        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(newSigners));
    }

    /**
     * Requests a token for the signer's signature value, not the content, and adds it as the
     * signature-timestamp unsigned attribute next to any unsigned attributes already present. It
     * needs tsaClient to be set, which both callers check first.
     */
    private static SignerInformation signTimeStamp(SignerInformation signer) throws IOException, TSPException {
        AttributeTable unsignedAttributes = signer.getUnsignedAttributes();

        ASN1EncodableVector vector = new ASN1EncodableVector();
        if (unsignedAttributes != null) {
            vector = unsignedAttributes.toASN1EncodableVector();
        }

        TimeStampToken tsToken = tsaClient.getTimeStampToken(signer.getSignature());

        byte[] token = tsToken.getEncoded();

        ASN1ObjectIdentifier oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
        vector.add(new Attribute(oid, new DERSet(byteToASN1Object(token))));

        Attributes attributsNonSignes = new Attributes(vector);

        SignerInformation newSigner = SignerInformation.replaceUnsignedAttributes(signer,
                new AttributeTable(attributsNonSignes));

        if (newSigner == null) {
            return signer;
        }

        return newSigner;
    }

    /**
     * Parses the DER-encoded token and returns only the first object read; the stream is closed in
     * finally.
     */
    private static ASN1Object byteToASN1Object(byte[] data) throws IOException {
        ASN1InputStream in = new ASN1InputStream(data);
        try {
            return (ASN1Object) in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Returns a new map so callers cannot add or remove entries of the shared one; the byte arrays
     * inside are the same instances.
     */
    public static Map<String, byte[]> getAllPadesSignatureBytes() {
        return new HashMap<>(padesSignatures);
    }
}
