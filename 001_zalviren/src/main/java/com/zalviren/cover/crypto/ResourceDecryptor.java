package com.zalviren.cover.crypto;

import java.io.InputStream;

/**
 * Opens the message template resources, which ship encrypted: the primary one is what
 * {@code ObfuscatedResourceLoader} hands to the template engine for every resource it asks for,
 * the secondary one the YAML templates that {@code ExceptionFormatter} loads.
 *
 * <p>This build ships no encrypted templates and holds no decoder for them, so opening them fails
 * as for any missing resource.
 */
public final class ResourceDecryptor {

  private ResourceDecryptor() {}

  /**
   * @return the decrypted primary resource
   * @throws IllegalStateException always in this build: the resource is not bundled
   */
  public static InputStream openPrimaryResource() {
    throw missing("primary");
  }

  /**
   * @return the decrypted secondary resource
   * @throws IllegalStateException always in this build: the resource is not bundled
   */
  public static InputStream openSecondaryResource() {
    throw missing("secondary");
  }

  private static IllegalStateException missing(String which) {
    return new IllegalStateException("Missing resource: the encrypted " + which
        + " message templates are not part of this build");
  }
}
