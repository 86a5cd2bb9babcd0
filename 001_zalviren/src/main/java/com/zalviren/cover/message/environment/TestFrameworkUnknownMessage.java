/*
 * Records a test framework name that could not be parsed and echoes it back in the message. For
 * the single test instance the text is "Can't parse test framework SampleFramework". Jackson
 * restores the name from the testFramework property.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing a test framework name that can't be parsed. */
public class TestFrameworkUnknownMessage extends EnvironmentMessage {

  public final String testFramework;

  public static List<TestFrameworkUnknownMessage> createTestInstances() {
    return Collections.singletonList(new TestFrameworkUnknownMessage("SampleFramework"));
  }

  public TestFrameworkUnknownMessage(@JsonProperty("testFramework") String testFramework) {
    this.testFramework = testFramework;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // A null name yields the text "null" after the prefix.
    return new StringBuilder().append("Can't parse test framework ").append(testFramework)
        .toString();
  }
}
