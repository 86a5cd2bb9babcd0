/*
 * License message with no fields whose fixed text states that the license is not enabled; it
 * offers one default sample instance.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseNotEnabledMessage extends LicenseMessage {
	@Override @JsonIgnore
  public String getMessage() {
    return "The license is not enabled";
  }

  static List<LicenseNotEnabledMessage> createTestInstances() {
    return Collections.singletonList(new LicenseNotEnabledMessage());
  }
}
