/*
 * Reports that the licensing server could not be reached, with or without a cause, always
 * returning the same message text.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Message representing the case where the license server was unreachable.
 */
public class LicenseServerConnectionMessage extends LicenseMessage {
	@Override
  @JsonIgnore
  public String getMessage() {
    return "Cannot connect to the licensing server";
  }

  public LicenseServerConnectionMessage() {}

  /**
   * Attaches a cause, which getMessage ignores. The sample instance is built through the
   * no-argument constructor instead.
   */
  public LicenseServerConnectionMessage(@JsonProperty Throwable cause) {
    initCause(cause);
  }

  static List<LicenseServerConnectionMessage> createTestInstances() {
    return Collections.singletonList(new LicenseServerConnectionMessage());
  }
}
