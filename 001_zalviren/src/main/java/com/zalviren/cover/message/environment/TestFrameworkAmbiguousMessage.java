/*
 * Records that more than one test framework setting was found and lists them in the message.
 * Jackson may pass any Collection of Settings, and the constructor copies it into a new List.
 * Later changes to the caller's collection therefore don't reach this message.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.framework.Settings;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** An {@link EnvironmentMessage} capturing the availability of multiple test frameworks. */
public class TestFrameworkAmbiguousMessage extends EnvironmentMessage {

  public final List<Settings> testFrameworks;

  public static List<TestFrameworkAmbiguousMessage> createTestInstances() {
    return Arrays.asList(
        new TestFrameworkAmbiguousMessage(
            Arrays.asList(Settings.JUnit4point7to12, Settings.JUnitJupiter5)),
        new TestFrameworkAmbiguousMessage(Collections.emptyList()));
  }

  public TestFrameworkAmbiguousMessage(
      @JsonProperty("testFrameworks") Collection<Settings> testFrameworks) {
    this.testFrameworks = testFrameworks.stream().collect(Collectors.toList());
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Appends the list's bracketed toString, so an empty list prints "[]".
    return new StringBuilder().append("Multiple test frameworks available ").append(testFrameworks)
        .toString();
  }
}
