/*
 * Specialises the shared cipher base with the lightweight AES block engine and a fixed key length
 * for the given certificates.
 */
package fr.ralvitia.signature.commun.securite.chiffrement;

import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.crypto.engines.AESLightEngine;

public class AESChiffrement extends AbstractChiffrement {
  /**
   * 16 bytes is a 128-bit AES key.
   */
  private static final int AES_KEY_LENGTH = 16;

  public AESChiffrement(List<X509Certificate> certificats) {
    super(certificats, new AESLightEngine(), AES_KEY_LENGTH);
  }
}
