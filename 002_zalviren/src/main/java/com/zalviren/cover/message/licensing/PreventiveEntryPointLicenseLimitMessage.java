/*
 * Reports reaching a preventive limit on the number of methods under test, carrying the remaining
 * budget and that limit as final ints mapped by their annotated names.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class PreventiveEntryPointLicenseLimitMessage extends LicenseMessage {
  public final int remainingBudget;
  public final int preventiveLimit;

  public PreventiveEntryPointLicenseLimitMessage(
      @JsonProperty("remainingBudget") int remainingBudget,
      @JsonProperty("preventiveLimit") int preventiveLimit) {
    this.remainingBudget = remainingBudget;
    this.preventiveLimit = preventiveLimit;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Only the limit appears in the text. With the test values 120 and 50, this yields "Reached
    // preventive limit of 50 methods under tests", and remainingBudget travels only in the JSON.
    return String.format("Reached preventive limit of %d methods under tests", preventiveLimit);
  }

  @TestingOnly
  static List<PreventiveEntryPointLicenseLimitMessage> createTestInstances() {
    return Collections.singletonList(new PreventiveEntryPointLicenseLimitMessage(120, 50));
  }
}
