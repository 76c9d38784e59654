/*
 * Checks CertificatUtil on certificates generated by CertificatsDeTest. One test round-trips a
 * certificate through Base64 with getX509Certificate and reads its names and expiry into
 * InfosCertificat. The other checks how each TypeCertificat accepts or rejects a certificate
 * according to its key usage bits.
 */
package fr.ralvitia.signature.commun.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.json.reponse.applet.InfosCertificat;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.util.CertificatUtil.TypeCertificat;
import fr.ralvitia.signature.test.CertificatsDeTest;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.security.auth.x500.X500Principal;

import net.iharder.Base64;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertificatUtilTest {

    @Test
    void extraitLesInformationsDuCertificat() throws Exception {
        X509Certificate certificat = CertificatsDeTest.biCle("Jeanne Dupont").getCertificate();
        // Re-parsing the encoded certificate means the extraction below runs on what
        // getX509Certificate produces, not on the generated object.
        X509Certificate relu = CertificatUtil.getX509Certificate(Base64.encodeBytes(certificat.getEncoded()));

        InfosCertificat infos = CertificatUtil.extraireInformations(relu, new InfosCertificat());
        assertEquals("Jeanne Dupont", infos.getSignatairePartiel());
        assertEquals("C=FR,O=Ralvitia Test,CN=Jeanne Dupont", infos.getSignataireComplet());
        assertEquals("Jeanne Dupont", infos.getEmetteur());
        // The expected expiry is formatted with the same pattern in the local time zone, so the
        // check holds on any machine.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(certificat.getNotAfter()), infos.getDateValiditeAu());
        // Extraction fills names and dates but leaves the signature validity unset.
        assertNull(infos.getSignatureValide());
        // A distinguished name without a CN gives null rather than an empty string.
        assertNull(CertificatUtil.getCN(new X500Principal("O=Sans nom,C=FR")));
    }

    @Test
    void leTypeDeCertificatSuitSonUsage() throws Exception {
        // Three key pairs differ only in key usage: nonRepudiation alone, keyEncipherment alone,
        // and 0, meaning no usage bit set.
        KeyPair signature = CertificatsDeTest.biCle("Signature", KeyUsage.nonRepudiation, 10);
        KeyPair chiffrement = CertificatsDeTest.biCle("Chiffrement", KeyUsage.keyEncipherment, 10);
        KeyPair sansUsage = CertificatsDeTest.biCle("Tout usage", 0, 10);

        // A nonRepudiation certificate is accepted for electronic signature and refused for
        // encryption and authentication.
        assertTrue(TypeCertificat.SignatureElectronique.accepte(signature.getCertificate()));
        assertFalse(TypeCertificat.Chiffrement.accepte(signature.getCertificate()));
        assertFalse(TypeCertificat.Authentification.accepte(signature.getCertificate()));
        assertTrue(TypeCertificat.Chiffrement.accepte(chiffrement.getCertificate()));
        assertFalse(TypeCertificat.SignatureElectronique.accepte(chiffrement.getCertificate()));
        // With usage 0, every TypeCertificat accepts the certificate, so a certificate without key
        // usage is usable for anything.
        for (TypeCertificat type : TypeCertificat.values()) {
            assertTrue(type.accepte(sansUsage.getCertificate()));
        }
    }
}
