/*
 * Signals that some license limit was exceeded without naming which one; there are no fields, so
 * the JSON form carries no details.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseLimitExceededMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "One of the limits imposed by the license has been exceeded";
  }

  @TestingOnly
  static List<LicenseLimitExceededMessage> createTestInstances() {
    return Collections.singletonList(new LicenseLimitExceededMessage());
  }
}
