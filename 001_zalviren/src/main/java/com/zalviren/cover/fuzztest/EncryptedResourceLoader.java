package com.zalviren.cover.fuzztest;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads an encrypted resource bundled in the jar.
 */
public class EncryptedResourceLoader {
  private static final byte[] key = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
      0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };

  /**
   * Reads from resource and decrypts it with the AES pattern of symmetric cyphers.
   *
   * @return the stream with the decrypted data of this resource.
   */
  public static InputStream openResource() {
    InputStream encrypted = EncryptedResourceLoader.class
        .getResourceAsStream("/com/diffblue/cover/fuzztest/CE0B59E944C39ADC02203D9B9D9DC549");
    if (encrypted == null) {
      throw new IllegalStateException(
          "Missing resource: /com/zalviren/cover/fuzztest/CE0B59E944C39ADC02203D9B9D9DC549");
    }
    return decrypt(encrypted);
  }

  /**
   * Failures while setting up the cipher are rethrown unchecked. Decryption itself happens lazily,
   * as the returned stream is read.
   */
  private static InputStream decrypt(InputStream source) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // The IV length follows the cipher's block size, which is 16 bytes for AES.
      byte[] iv = new byte[cipher.getBlockSize()];
      IvParameterSpec ivspec = new IvParameterSpec(iv);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivspec);
      return new CipherInputStream(source, cipher);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }
}
