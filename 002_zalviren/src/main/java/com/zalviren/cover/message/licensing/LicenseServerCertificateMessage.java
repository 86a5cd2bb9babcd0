/*
 * Reports that certificate checks failed while connecting to the licensing server, using fixed
 * text kept out of JSON.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class LicenseServerCertificateMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Certificate checks failed connecting to the licensing server";
  }

  /**
   * The no-argument form leaves the cause unset; the test instance is built this way.
   */
  public LicenseServerCertificateMessage() {}

  /**
   * Hands the failure to initCause so the underlying certificate error stays attached as this
   * message's cause.
   */
  public LicenseServerCertificateMessage(@JsonProperty Throwable e) {
    initCause(e);
  }

  @TestingOnly
  static List<LicenseServerCertificateMessage> createTestInstances() {
    return Collections.singletonList(new LicenseServerCertificateMessage());
  }
}
