package com.zalviren.cover.crypto;

import java.io.InputStream;

/**
 * Opens the plug-in's bundled message templates, which ship encrypted.
 *
 * <p>This build ships no encrypted templates and holds no decoder for them, so opening them fails
 * as for any missing resource. {@link com.zalviren.cover.exceptionreporting.ExceptionFormatter}
 * and {@link com.zalviren.cover.exceptionreporting.ObfuscatedResourceLoader} fail at that point.
 */
public final class ResourceDecryptor {

  private ResourceDecryptor() {}

  /**
   * @return the decrypted templates that the Velocity resource loader reads
   * @throws IllegalStateException always in this build: the templates are not bundled
   */
  public static InputStream openPrimaryResource() {
    throw new IllegalStateException("Missing resource: the encrypted message templates are not"
        + " part of this build");
  }

  /**
   * @return the decrypted message templates that the exception formatter reads
   * @throws IllegalStateException always in this build: the templates are not bundled
   */
  public static InputStream openSecondaryResource() {
    throw new IllegalStateException("Missing resource: the encrypted exception templates are not"
        + " part of this build");
  }
}
