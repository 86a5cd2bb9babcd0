/*
 * Reports a maximum heap size below a recommended figure, keeping both values in megabytes for
 * JSON round-tripping and rendering them into a fixed text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class MaxHeapSizeTooLowMessage extends EnvironmentMessage {

  public final long recommendedMb;

  public final long detectedMb;

  public MaxHeapSizeTooLowMessage(
      @JsonProperty("recommendedMb") final long recommendedMb,
      @JsonProperty("detectedMb") final long detectedMb) {

    this.recommendedMb = recommendedMb;
    this.detectedMb = detectedMb;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The detected value comes first: recommendedMb 4096 and detectedMb 1234 render as "Max heap
    // size too low: 1234 MB < 4096 MB".
    return String.format("Max heap size too low: %d MB < %d MB", detectedMb, recommendedMb);
  }

  @TestingOnly
  static List<MaxHeapSizeTooLowMessage> createTestInstances() {
    return Collections.singletonList(new MaxHeapSizeTooLowMessage(1234, 4096));
  }
}
