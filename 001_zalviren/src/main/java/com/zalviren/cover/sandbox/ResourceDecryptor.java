package com.zalviren.cover.sandbox;

import java.io.InputStream;

/**
 * Opens the sandbox's bundled rules, which ship encrypted.
 *
 * <p>This build ships no encrypted rules and holds no decoder for them, so opening them fails as
 * for any missing resource. {@link com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy}
 * reports that as a failure to read its internal rules.
 */
public final class ResourceDecryptor {

  private ResourceDecryptor() {}

  /**
   * @return the decrypted rules
   * @throws IllegalStateException always in this build: the rules are not bundled
   */
  public static InputStream openEncryptedResource() {
    throw new IllegalStateException("Missing resource: the encrypted sandbox rules are not part"
        + " of this build");
  }
}
