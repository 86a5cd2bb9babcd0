/*
 * Reports that the licensing server could not be reached, using fixed text excluded from JSON and
 * an optional underlying cause.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class LicenseServerConnectionMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Cannot connect to the licensing server";
  }

  /**
   * Creates the message with no cause attached; this is the form the test instance uses.
   */
  public LicenseServerConnectionMessage() {}

  /**
   * Passes the connection failure to initCause so callers can inspect the original error.
   */
  public LicenseServerConnectionMessage(@JsonProperty Throwable e) {
    initCause(e);
  }

  @TestingOnly
  static List<LicenseServerConnectionMessage> createTestInstances() {
    return Collections.singletonList(new LicenseServerConnectionMessage());
  }
}
