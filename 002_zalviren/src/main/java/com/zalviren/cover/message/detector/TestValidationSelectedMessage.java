/*
 * Reports the test validation state that was chosen, optionally followed by a suffix appended
 * directly to it.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class TestValidationSelectedMessage extends ProgressInfoMessage {
  public final String state;
  public final String testSuffix;

  /**
   * Jackson builds instances here, so only state is read back and testSuffix is set to "".
   */
  public TestValidationSelectedMessage(@JsonProperty("state") String state) {
    this.state = state;
    this.testSuffix = "";
  }

  public TestValidationSelectedMessage(String state, String testSuffix) {
    this.state = state;
    this.testSuffix = testSuffix;
  }

  @Override
  public @JsonIgnore String getMessage() {
    // No separator is added, so state "success" with the suffix " (x)" gives "Selected test
    // validation: success (x)".
    return "Selected test validation: " + this.state + this.testSuffix;
  }

  @TestingOnly
  static List<TestValidationSelectedMessage> createTestInstances() {
    return Collections.singletonList(new TestValidationSelectedMessage("success"));
  }
}
