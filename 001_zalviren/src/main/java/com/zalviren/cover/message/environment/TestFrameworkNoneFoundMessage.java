/*
 * Signals that no test framework was found. The class has no fields, so every instance carries the
 * same fixed message and adds nothing of its own for Jackson to write.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing the absence of any test framework. */
public class TestFrameworkNoneFoundMessage extends EnvironmentMessage {

  public static List<TestFrameworkNoneFoundMessage> createTestInstances() {
    return Collections.singletonList(new TestFrameworkNoneFoundMessage());
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Can't find any test framework";
  }
}
