/*
 * Recovers, on the client side, a symmetric key and IV that were RSA-encrypted for the holder of a
 * private key. Both methods decrypt the key and the IV separately with one RSA Cipher.
 * dechiffrerClefs returns them as a ClefIV carrying the same certificate, while
 * getClefDechiffrement returns Bouncy Castle parameters ready to initialise a block cipher. Any
 * failure is rethrown as DechiffrementExecutionException with the original message and cause.
 */
package fr.ralvitia.signature.client.commun.securite.chiffrement;

import fr.ralvitia.signature.commun.exception.execution.DechiffrementExecutionException;
import fr.ralvitia.signature.commun.securite.chiffrement.AbstractChiffrement;
import fr.ralvitia.signature.commun.securite.chiffrement.ClefIV;
import fr.ralvitia.signature.commun.securite.chiffrement.InfosDechiffrement;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public abstract class AbstractChiffrementClient extends AbstractChiffrement {

    private CBCBlockCipher cipherBlockChainingBlockCipher;

    public AbstractChiffrementClient(List<X509Certificate> certificats, BlockCipher blockCipher, int longueurClef) {
        super(certificats, blockCipher, longueurClef);
    }

    public ClefIV dechiffrerClefs(InfosDechiffrement infosDechiffrement) throws DechiffrementExecutionException {
        PrivateKey privateKey = infosDechiffrement.getKeyPair().getPrivateKey();
        try {
            Cipher cipher;

            // RSA

            cipher = Cipher.getInstance("RSA");

            // Dechiffrement de la clef et de l'IV avec la clef privee

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // doFinal leaves the Cipher reset to its initialised state, so the same instance
            // decrypts the IV next with the same private key.
            byte[] clef = cipher.doFinal(infosDechiffrement.getClefIV().getClef());
            byte[] iv = cipher.doFinal(infosDechiffrement.getClefIV().getIv());

            // The certificate is carried over unchanged; only the key and IV bytes are replaced by
            // their decrypted form.
            return new ClefIV(clef, iv, infosDechiffrement.getClefIV().getCertificat());

        } catch (Exception e) {
            // Catching Exception wraps padding and key errors and also unchecked ones, such as a
            // null ClefIV.
            throw new DechiffrementExecutionException(e.getMessage(), e);
        }
    }


    /**
     * Same decryption as dechiffrerClefs, but the key and IV come back as Bouncy Castle
     * parameters. ivCrypte is the encrypted IV.
     */
    public ParametersWithIV getClefDechiffrement(byte[] clefCryptee, byte[] ivCrypte, PrivateKey privateKey) throws DechiffrementExecutionException {
        try {
            Cipher cipher;

            // RSA

            cipher = Cipher.getInstance("RSA");

            // Dechiffrement de la clef et de l'IV avec la clef privee

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] clef = cipher.doFinal(clefCryptee);
            byte[] iv = cipher.doFinal(ivCrypte);

            // The decrypted key bytes go into a KeyParameter; their length must suit the cipher
            // these parameters are later given to.
            return new ParametersWithIV(new KeyParameter(clef), iv);

        } catch (Exception e) {
            throw new DechiffrementExecutionException(e.getMessage(), e);
        }
    }

}
