/*
 * Preflight result for test runs that failed for a reason not otherwise classified; it keeps only
 * the command that was run and returns a fixed message.
 */
package com.zalviren.cover.message.preflight;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class TestsFailedForUnknownReasonMessage
    extends PreflightMessage
{
  public final String command;

  public TestsFailedForUnknownReasonMessage(
      @JsonProperty("command") String command)
  {
    this.command = command;
  }

  /**
   * Package-private, unlike the public createTestInstances of the other two preflight messages
   * here.
   */
  static List<TestsFailedForUnknownReasonMessage> createTestInstances()
  {
    return Collections.singletonList(
        new TestsFailedForUnknownReasonMessage(
            "mvn test"
        ));
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    return "Validation Failed For Unknown Reason Message";
  }
}
