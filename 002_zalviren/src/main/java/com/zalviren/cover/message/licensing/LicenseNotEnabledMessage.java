/*
 * Signals that the license is not enabled, using fixed text kept out of JSON by @JsonIgnore; the
 * class declares no fields of its own.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseNotEnabledMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "The license is not enabled";
  }

  @TestingOnly
  static List<LicenseNotEnabledMessage> createTestInstances() {
    return Collections.singletonList(new LicenseNotEnabledMessage());
  }
}
