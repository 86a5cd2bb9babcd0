/*
 * License message with no fields, whose getMessage returns a fixed expiry notice; the sample list
 * holds one default instance.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class ExpiredLicenseMessage extends LicenseMessage {
	@Override @JsonIgnore
  public String getMessage() {
    return "The license has expired";
  }

  static List<ExpiredLicenseMessage> createTestInstances() {
    return Collections.singletonList(new ExpiredLicenseMessage());
  }
}
