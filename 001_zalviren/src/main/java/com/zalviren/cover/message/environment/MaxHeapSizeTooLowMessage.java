package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class MaxHeapSizeTooLowMessage extends EnvironmentMessage {
  public final long recommendedMb;
  public final long detectedMb;

  /**
   * Create a new MaxHeapSizeTooLowMessage.
   *
   * @param recommendedInMebibytes the minimum quantity of memory, in MiB.
   * @param detectedInMebibytes what was value for the maximum heap size we found.
   */
  public MaxHeapSizeTooLowMessage(
      @JsonProperty("recommendedMb") long recommendedInMebibytes,
      @JsonProperty("detectedMb") long detectedInMebibytes) {
    // The parameter names differ from the field names, but their JSON names match the fields, so
    // the values round-trip.
    recommendedMb = recommendedInMebibytes;
    detectedMb = detectedInMebibytes;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The detected value comes first: the test instance (1234, 4096) gives "Max heap size too low:
    // 4096 MB < 1234 MB".
    return String.format("Max heap size too low: %d MB < %d MB", detectedMb, recommendedMb);
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MaxHeapSizeTooLowMessage> createTestInstances() {
    return Collections.singletonList(new MaxHeapSizeTooLowMessage(1234, 4096));
  }
}
