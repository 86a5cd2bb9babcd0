/*
 * Reports failed certificate checks against the licensing server, with or without a cause, using
 * one fixed message text.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message representing the case where the certificate checks against the license server failed.
 */
public class LicenseServerCertificateMessage extends LicenseMessage {
	@Override
  @JsonIgnore
  public String getMessage() {
    return "Certificate checks failed connecting to the licensing server";
  }

  public LicenseServerCertificateMessage() {}

  /**
   * Attaches a cause, which getMessage ignores. The sample instance uses the no-argument
   * constructor, so this path goes unexercised there.
   */
  public LicenseServerCertificateMessage(@JsonProperty Throwable cause) {
    initCause(cause);
  }

  static List<LicenseServerCertificateMessage> createTestInstances() {
    return Collections.singletonList(new LicenseServerCertificateMessage());
  }
}
