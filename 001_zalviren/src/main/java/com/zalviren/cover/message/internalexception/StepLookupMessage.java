/*
 * Reports a failed lookup of a step id, keeping the id and a string form of the step map that was
 * searched.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Reports that no step with the given id could be found in the step map.
 */
public class StepLookupMessage extends InternalMessage {

  public final String stepId;
  /**
   * A public field left out of getMessage, so the map text is seen only where the fields
   * themselves are read or serialized.
   */
  public final String stepMap;

  public StepLookupMessage(@JsonProperty("stepId") String stepId, @JsonProperty("stepMap") String stepMap) {
    this.stepId = stepId;
    this.stepMap = stepMap;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Failed to find step with id " + stepId;
  }

  static List<StepLookupMessage> createTestInstances() {
    return Collections.singletonList(new StepLookupMessage("42", "{}"));
  }
}
