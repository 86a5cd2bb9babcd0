package com.zalviren.cover.sandbox.verify;

import java.security.CodeSource;

/**
 * Tells whether the sandbox runs from signed code: the analyzer service answers its client's
 * class-path information request with it. Written from that one caller: the code source of the
 * sandbox's classes (their jar, or folder) is signed when it carries signer certificates.
 */
public final class SandboxVerifier {
  private static final SandboxVerifier INSTANCE = new SandboxVerifier();

  private SandboxVerifier() {}

  public static SandboxVerifier getInstance() {
    return INSTANCE;
  }

  /**
   * Whether the classes of the sandbox were loaded from a signed jar.
   *
   * @return true when their code source has signer certificates.
   */
  public boolean isSigned() {
    CodeSource source = SandboxVerifier.class.getProtectionDomain().getCodeSource();
    return source != null && source.getCertificates() != null && source.getCertificates().length > 0;
  }
}
