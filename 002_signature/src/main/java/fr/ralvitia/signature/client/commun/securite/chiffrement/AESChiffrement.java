/*
 * Specializes the client encryption base for AES, using Bouncy Castle's AESLightEngine with a
 * 16-byte (128-bit) key length for the given certificates.
 */
package fr.ralvitia.signature.client.commun.securite.chiffrement;

import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.crypto.engines.AESLightEngine;

public class AESChiffrement extends AbstractChiffrementClient {
    private static final int AES_KEY_LENGTH = 16;

    public AESChiffrement(List<X509Certificate> certificats) {
        super(certificats, new AESLightEngine(), AES_KEY_LENGTH);
    }
}
