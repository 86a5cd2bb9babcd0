/*
 * Opens a fixed classpath resource and returns a stream that decrypts it with AES in CBC mode with
 * PKCS5 padding as the caller reads.
 */
package com.zalviren.cover.instrument;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedResourceReader {

  // AES-128 key; replace with the real key material.
  private static final byte[] aesKey = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

  public static InputStream openResource() {
    InputStream result = EncryptedResourceReader.class
      .getResourceAsStream("/com/diffblue/cover/instrumentation/4DCC9F78C60036464C20F36982E33872");
    // A missing resource fails fast here rather than as a null stream later.
    if (result == null) {
      throw new IllegalStateException("Missing resource: /com/zalviren/cover/instrumentation/4DCC9F78C60036464C20F36982E33872");
    }
    return decrypt(result);
  }

  // Decrypts the stream with AES/CBC and an all-zero IV.
  private static InputStream decrypt(InputStream encrypted) {
    try {
      // CHECKSTYLE.OFF: IllegalInstantiation
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // CHECKSTYLE.ON: IllegalInstantiation
      byte[] iv = new byte[cipher.getBlockSize()];
      IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), ivParamSpec);
      // Decryption happens lazily as the returned stream is read; the caller owns this stream and
      // must close it.
      return new CipherInputStream(encrypted, cipher);
    } catch (GeneralSecurityException e) {
      // Wrapped unchecked so openResource declares no checked exception.
      throw new RuntimeException(e);
    }
  }
}
