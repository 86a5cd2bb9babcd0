/*
 * Signals an expired license with fixed text that @JsonIgnore keeps out of JSON, and declares no
 * fields of its own.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class ExpiredLicenseMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "The license has expired";
  }

  @TestingOnly
  static List<ExpiredLicenseMessage> createTestInstances() {
    return Collections.singletonList(new ExpiredLicenseMessage());
  }
}
