/*
 * Signs a PDF in place with PAdES through SignaturePadesClient, and reads back the signatures a
 * PDF already holds. Signing writes to a temporary file, moves it over the source, and finally
 * hands the temporary file to FichiersTemporaires for deletion. Both verifier and
 * extraireCertificats go through lireSignatures, which rebuilds each detached CMS signature with
 * the bytes it covers. They then go through certificat, which picks the signer's certificate out
 * of that signature.
 */
package fr.ralvitia.signature.client.processor;

import fr.ralvitia.signature.client.bean.SignaturePadesClient;
import fr.ralvitia.signature.client.commun.util.FichiersTemporaires;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.signature.ConteneurFichierSignatureXML;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosVerificationCertificat;
import fr.ralvitia.signature.commun.securite.processor.signature.SignaturePadesProcessor;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Signature PAdES d'un fichier PDF (signature invisible, horodatée quand une URL d'horodatage est
 * donnée), vérification et lecture des signatures qu'il contient.
 */
public class SignaturePadesProc implements SignaturePadesProcessor {

    /**
     * @param urlModuleValidation non utilisée : les signatures PAdES sont vérifiées localement
     * @param urlTimeStamping     URL de l'autorité d'horodatage, vide ou null pour ne pas horodater
     */
    public SignaturePadesProc(String urlModuleValidation, String urlTimeStamping)
            throws MalformedURLException, NoSuchAlgorithmException {
        // With an empty or null URL, no client is built here.
        if (!Util.estVide(urlTimeStamping)) {
            // le client d'horodatage de SignaturePadesClient est partagé : le construire l'active
            new SignaturePadesClient(urlTimeStamping, "", "");
        }
    }

    /**
     * Signe le PDF du conteneur, qui est remplacé par sa version signée.
     */
    @Override
    public boolean signerEnPades(KeyPair keyPair, ConteneurFichierSignatureXML donnees) throws SignatureExecutionException {
        // The same File is read as input and then overwritten by the signed PDF. The container
        // therefore keeps its File, which afterwards names the signed version.
        File fichier = donnees.getFichier();
        // Declared before the try so that the finally block can reach it. It is still null if
        // createTempFile fails.
        File fichierSigne = null;
        try {
            fichierSigne = File.createTempFile("signature_pades_", ".pdf");
            // The output goes to a separate temporary file because the source is still being read
            // while the signed PDF is written.
            SignaturePadesClient.signerFichierPdf(new FileInputStream(fichier), new FileOutputStream(fichierSigne),
                    keyPair.getCertificate(), keyPair.getPrivateKey(), null, null, null, null, false, "invisible", null, 1,
                    "pdf");
            // The source always exists at this point, so without REPLACE_EXISTING the move would
            // throw FileAlreadyExistsException. After the move, the temporary path no longer holds
            // a file.
            Files.move(fichierSigne.toPath(), fichier.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LogManager.getInstance().afficherMessageInfo("Fichier signé en PAdES : " + fichier.getAbsolutePath(), getClass());
            return true;
        } catch (IOException e) {
            // Any I/O failure is rethrown with the file name. If it happens before the move, the
            // source PDF is left unchanged.
            throw new SignatureExecutionException("La signature PAdES du fichier " + fichier.getName() + " a échoué", e);
        } finally {
            // Runs after success and after failure alike.
            FichiersTemporaires.supprimer(fichierSigne);
        }
    }

    /**
     * Vérifie chaque signature du PDF.
     *
     * @return une entrée par signataire, avec signatureValide à false quand la signature ne
     *         correspond pas au contenu signé.
     * @throws SignatureException quand une signature est illisible
     */
    public static List<InfosComplementairesCertificat> verifier(File pdf) throws IOException, SignatureException {
        // Holds one entry per signer across every signature. A PDF with no signatures gives an
        // empty list.
        List<InfosComplementairesCertificat> resultats = new ArrayList<InfosComplementairesCertificat>();
        for (CMSSignedData signature : lireSignatures(pdf)) {
            for (SignerInformation signataire : signature.getSignerInfos().getSigners()) {
                X509Certificate certificat = certificat(signature, signataire);
                boolean valide;
                try {
                    // Checks the signer's signature with its own certificate taken from the CMS
                    // data, not with any trusted chain.
                    valide = signataire.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificat));
                } catch (CMSSignerDigestMismatchException e) {
                    // A digest mismatch means the covered bytes changed after signing. It is
                    // reported as an invalid entry instead of being thrown.
                    valide = false;
                } catch (CMSException | OperatorCreationException e) {
                    // Any other CMS or operator failure means the signature cannot be evaluated,
                    // and it aborts the whole call.
                    throw new SignatureException("Signature PAdES illisible dans " + pdf.getName(), e);
                }
                LogManager.getInstance().afficherMessageInfo("Signature PAdES de " + certificat.getSubjectX500Principal()
                        + " dans " + pdf.getName() + " valide : " + valide, SignaturePadesProc.class);
                // A fresh InfosVerificationCertificat is filled with the certificate details, then
                // given the validity flag. It is added to a list typed by its
                // InfosComplementairesCertificat supertype.
                InfosVerificationCertificat infos = CertificatUtil.extraireInformations(certificat, new InfosVerificationCertificat());
                infos.setSignatureValide(valide);
                resultats.add(infos);
            }
        }
        return resultats;
    }

    /**
     * @return les certificats des signataires des signatures déjà présentes dans le PDF.
     */
    public static List<X509Certificate> extraireCertificats(File pdf) throws IOException, SignatureException {
        // The same traversal as verifier without any verification, so a tampered signature still
        // yields its certificate.
        List<X509Certificate> certificats = new ArrayList<X509Certificate>();
        for (CMSSignedData signature : lireSignatures(pdf)) {
            for (SignerInformation signataire : signature.getSignerInfos().getSigners()) {
                certificats.add(certificat(signature, signataire));
            }
        }
        return certificats;
    }

    /**
     * Chaque signature CMS détachée du PDF, avec le contenu qu'elle couvre (sa plage d'octets).
     */
    private static List<CMSSignedData> lireSignatures(File pdf) throws IOException, SignatureException {
        // The file is read twice: as raw bytes, to cut out the signed ranges, and as a PDDocument,
        // to find the signature dictionaries.
        byte[] octets = Files.readAllBytes(pdf.toPath());
        List<CMSSignedData> signatures = new ArrayList<CMSSignedData>();
        PDDocument document = PDDocument.load(pdf);
        try {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                // PDSignature.getContents(byte[]) de pdfbox 1.8 décode mal le texte hexadécimal : la
                // valeur est lue dans le dictionnaire, déjà décodée
                byte[] contenu = ((COSString) signature.getDictionary().getDictionaryObject(COSName.CONTENTS)).getBytes();
                // getSignedContent cuts out of the raw bytes the ranges the signature covers,
                // which is the whole file except the Contents value. CMSSignedData pairs that
                // detached content with the decoded signature.
                signatures.add(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(octets)), contenu));
            }
        } catch (CMSException e) {
            // A Contents value that is not valid CMS fails the whole read, even if other
            // signatures in the file are readable.
            throw new SignatureException("Signature PAdES illisible dans " + pdf.getName(), e);
        } finally {
            // In finally, so the document is closed even when a signature cannot be parsed.
            document.close();
        }
        return signatures;
    }

    private static X509Certificate certificat(CMSSignedData signature, SignerInformation signataire) throws SignatureException {
        try {
            // Takes the first certificate in the signature whose identifier matches the signer's
            // SID. When there is no match, the empty collection makes next() throw
            // NoSuchElementException.
            X509CertificateHolder certificat = (X509CertificateHolder) signature.getCertificates()
                    .getMatches(signataire.getSID()).iterator().next();
            return new JcaX509CertificateConverter().getCertificate(certificat);
        } catch (CertificateException | NoSuchElementException e) {
            // A missing certificate and an unreadable one both end in the same SignatureException.
            throw new SignatureException("Certificat du signataire absent ou illisible", e);
        }
    }
}
