/*
 * License message with no fields, reporting that some license limit was exceeded without saying
 * which; the single sample is a default instance.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseLimitExceededMessage extends LicenseMessage {
	@Override @JsonIgnore
  public String getMessage() {
    return "One of the limits imposed by the license has been exceeded";
  }

  static List<LicenseLimitExceededMessage> createTestInstances() {
    return Collections.singletonList(new LicenseLimitExceededMessage());
  }
}
