/*
 * Hybrid encryption for a list of recipients. chiffrer draws a fresh random key and an IV one
 * block long, and encrypts each of them with RSA under every recipient certificate's public key.
 * It encrypts the data once in CBC mode with PKCS7 padding and serializes everything through
 * EnveloppeXML. dechiffrer takes a ClefIV whose key and IV are already in clear and runs the same
 * routine in decrypt mode. Subclasses supply the block cipher and the key length.
 */
package fr.ralvitia.signature.commun.securite.chiffrement;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Chiffrement symétrique (mode CBC, bourrage PKCS7) pour un ensemble de certificats destinataires :
 * la clé et l'IV tirés au hasard sont chiffrés séparément par RSA pour chaque certificat, les
 * données une seule fois.
 */
public abstract class AbstractChiffrement {

    private final List<X509Certificate> certificats;

    private final BlockCipher blockCipher;

    /**
     * Key length in bytes, for example 32 for a 256-bit key; it must be a size the block cipher
     * accepts.
     */
    private final int longueurClef;

    protected AbstractChiffrement(List<X509Certificate> certificats, BlockCipher blockCipher, int longueurClef) {
        this.certificats = certificats;
        this.blockCipher = blockCipher;
        this.longueurClef = longueurClef;
    }

    /**
     * @return les octets de l'enveloppe XML (voir {@link EnveloppeXML}).
     */
    public byte[] chiffrer(byte[] donnees) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] clef = new byte[longueurClef];
        random.nextBytes(clef);
        // The IV is one cipher block long, for example 16 bytes with a 16-byte block.
        byte[] iv = new byte[blockCipher.getBlockSize()];
        random.nextBytes(iv);

        // One RSA Cipher is reused and re-initialised with each recipient's public key in turn.
        Cipher rsa = Cipher.getInstance("RSA");
        List<ClefIV> clefIVs = new ArrayList<ClefIV>();
        for (X509Certificate certificat : certificats) {
            rsa.init(Cipher.ENCRYPT_MODE, certificat.getPublicKey());
            // Key and IV are encrypted by two separate RSA operations under the same public key.
            clefIVs.add(new ClefIV(rsa.doFinal(clef), rsa.doFinal(iv), certificat));
        }
        return EnveloppeXML.creerEnveloppeXml(new DonneesXML(clefIVs, traiter(true, donnees, clef, iv)));
    }

    /**
     * Déchiffre les données de l'enveloppe avec la clé et l'IV en clair.
     */
    public byte[] dechiffrer(byte[] donneesChiffrees, ClefIV clefIV) throws InvalidCipherTextException {
        return traiter(false, donneesChiffrees, clefIV.getClef(), clefIV.getIv());
    }

    private byte[] traiter(boolean chiffrement, byte[] entree, byte[] clef, byte[] iv) throws InvalidCipherTextException {
        // A fresh CBC and padding wrapper per call keeps no chaining or buffer state from one
        // operation to the next.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(blockCipher), new PKCS7Padding());
        cipher.init(chiffrement, new ParametersWithIV(new KeyParameter(clef), iv));
        // This is an upper bound. Encrypting 20 bytes with 16-byte blocks gives 32. On decryption
        // the padding is removed, so the real length is smaller and is trimmed below.
        byte[] sortie = new byte[cipher.getOutputSize(entree.length)];
        int longueur = cipher.processBytes(entree, 0, entree.length, sortie, 0);
        longueur += cipher.doFinal(sortie, longueur);
        return Arrays.copyOf(sortie, longueur);
    }
}
