/*
 * Reports that license activations went past their limit. It carries the allowed maximum and the
 * current count as public final fields, which Jackson writes out and reads back through the
 * annotated constructor.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class LicenseActivationsExceededMessage extends LicenseMessage {
  public final int maxActivationCount;
  public final int currentActivationCount;

  /**
   * Both counts are stored without any check, so equal values such as the test's 1 and 1 are
   * accepted; the fixed text includes neither count.
   */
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

  @TestingOnly
  static List<LicenseActivationsExceededMessage> createTestInstances() {
    return Collections.singletonList(new LicenseActivationsExceededMessage(1, 1));
  }
}
