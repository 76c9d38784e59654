/*
 * Signs a file hash in XAdES form: the hexadecimal hash is converted to bytes and passed, with the
 * key pair, file URI, date and algorithm, to SignatureXades.signer.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.signature.SignatureXades;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.commun.util.io.HashUtil;

import java.net.URI;
import java.util.Date;

public class RecupererHashCrypte {

    public static String genererFC(final KeyPair keyPair, String hashHexadecimal, TypeAlgorithmHash algo, final Date date, final URI uriFichier) throws Exception {
        // The hash arrives as hexadecimal text, while the signer takes raw bytes.
        byte[] hashBinaire = HashUtil.convertirHexadecimalEnBinaire(hashHexadecimal);
        return SignatureXades.signer(keyPair, hashBinaire, uriFichier, date, algo);
    }

}
