/*
 * Opens a class-path resource bundled with the program and returns a stream that decrypts it with
 * AES in CBC mode as it is read.
 */
package com.zalviren.cover.resources;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedResources {
  // AES key
  private static final byte[] key = {
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0
  };

  public static InputStream openIndex() {
    String path = "/com/diffblue/cover/index/2BDD453EAB71D44443741B45141B910F";
    InputStream stream = EncryptedResources.class.getResourceAsStream(path);
    // A missing resource fails at once rather than handing a null stream to the cipher.
    if (stream == null) {
      throw new IllegalStateException("Missing resource: " + path);
    }
    return decrypt(stream);
  }

  private static InputStream decrypt(InputStream inputStream) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      byte[] ivBytes = new byte[cipher.getBlockSize()];
      IvParameterSpec iv = new IvParameterSpec(ivBytes);
      SecretKey secretKey = new SecretKeySpec(key, "AES");
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      // Nothing is decrypted yet; the stream decrypts on each read, strips the PKCS5 padding at
      // the end, and must be closed by the caller.
      return new CipherInputStream(inputStream, cipher);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }
}
