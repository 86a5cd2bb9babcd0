/*
 * Reports that no step matched a given id, carrying both the id and the step map as strings.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Looking up a step by id failed. */
public class StepLookupMessage extends InternalMessage {

  public final String stepId;
  /**
   * Not used by getMessage; it travels only as a JSON field alongside the id.
   */
  public final String stepMap;

  public StepLookupMessage(
      @JsonProperty("stepId") String stepId,
      @JsonProperty("stepMap") String stepMap) {
    this.stepId = stepId;
    this.stepMap = stepMap;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // For the sample id 42 this reads Failed to find step with id 42.
    return "Failed to find step with id " + stepId;
  }

  @TestingOnly
  static List<StepLookupMessage> createTestInstances() {
    return Collections.singletonList(new StepLookupMessage("42", "{}"));
  }
}
