/*
 * Finds a jar resource at a fixed path and returns it wrapped in a stream that decrypts AES (CBC
 * mode, PKCS5 padding) as it is read. openIndex locates the resource, and decrypt sets up the
 * cipher from the static key and a zero-filled IV one block long.
 */
package com.zalviren.cover.crypto;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Access to the encrypted index stored as a jar resource. */
public class EncryptedIndex {
  private static final String HASH = "2BDD453EAB71D44443741B45141B910F";
  private static final String INDEX_FILE = "/com/zalviren/cover/index/" + HASH;

  /** Placeholder for the AES key of the index. */
  private static final byte[] key = new byte[16];

  /** Open index as decrypted input stream. */
  public static InputStream openIndex() {
    InputStream input = EncryptedIndex.class.getResourceAsStream(INDEX_FILE);

    // getResourceAsStream returns null for an absent resource, so this fails early with the path
    // instead of failing later inside the cipher stream.
    if (input == null) {
      throw new IllegalStateException("Missing resource: " + INDEX_FILE);
    }

    return decrypt(input);
  }

  private static InputStream decrypt(InputStream in) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

      byte[] iv = new byte[cipher.getBlockSize()];
      IvParameterSpec ivParams = new IvParameterSpec(iv);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivParams);

      // Nothing is decrypted until the caller reads. Closing the returned stream also closes the
      // resource stream.
      return new CipherInputStream(in, cipher);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }
}
