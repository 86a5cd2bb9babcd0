/*
 * Preflight result stating that running the project's tests with a given command failed, with the
 * names of the failing tests. The message text is fixed; the details travel as the command and
 * failingTests properties.
 */
package com.zalviren.cover.message.preflight;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestsFailedForFailingTestsMessage
    extends PreflightMessage
{
  public final String command;
  public final List<String> failingTests;

  public TestsFailedForFailingTestsMessage(
      @JsonProperty("command") String command,
      @JsonProperty("failingTests") List<String> tests)
  {
    this.command = command;
    // The read-only view blocks changes through this field, but changes to the passed list still
    // show through; a null list throws NullPointerException here.
    this.failingTests = Collections.unmodifiableList(tests);
  }

  static public List<TestsFailedForFailingTestsMessage> createTestInstances()
  {
    return Arrays.asList(
        new TestsFailedForFailingTestsMessage(
            "mvn test",
            Collections.emptyList()
        ),
        new TestsFailedForFailingTestsMessage(
            "mvn test",
            Collections.singletonList("com.example.Foo.testMe")
        ),
        new TestsFailedForFailingTestsMessage(
            "mvn test",
            Arrays.asList("com.example.Foo.testMe", "com.example.Foo.testMe2")
        ));
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    return "Validation Failed For Failing Tests Message";
  }
}
