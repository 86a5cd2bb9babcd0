/*
 * Reports that license activations went past the allowed limit, carrying the maximum and current
 * counts as public fields for serialization.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class LicenseActivationsExceededMessage extends LicenseMessage {
  /**
   * Neither count appears in getMessage, so readers needing the numbers take them from these
   * fields. The constructor accepts any pair, such as the sample's 1 and 1.
   */
  public final int maxActivationCount;
  public final int currentActivationCount;

  public LicenseActivationsExceededMessage(
      @JsonProperty("maxActivationCount") int maxActivationCount,
      @JsonProperty("currentActivationCount") int currentActivationCount) {
    this.maxActivationCount = maxActivationCount;
    this.currentActivationCount = currentActivationCount;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "The number of activations has exceeded the limit allowed by the license";
  }

  static List<LicenseActivationsExceededMessage> createTestInstances() {
    return Collections.singletonList(new LicenseActivationsExceededMessage(1, 1));
  }
}
