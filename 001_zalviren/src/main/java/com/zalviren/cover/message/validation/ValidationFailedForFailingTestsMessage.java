/*
 * Reports that validation failed because some tests failed, keeping the validation command and the
 * names of the failing tests. getMessage returns a fixed label that mentions neither.
 */
package com.zalviren.cover.message.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ValidationFailedForFailingTestsMessage extends ValidationMessage {
  public final String command;
  public final List<String> failingTests;

  public ValidationFailedForFailingTestsMessage(
      @JsonProperty("command") String command,
      @JsonProperty("failingTests") List<String> failingTests) {
    this.command = command;
    // Wraps the caller's list in a read-only view; a null list throws NullPointerException here.
    this.failingTests = Collections.unmodifiableList(failingTests);
  }

  /**
   * Covers zero, one and two failing tests named as class-qualified test methods.
   */
  public static List<ValidationFailedForFailingTestsMessage> createTestInstances() {
    return Arrays.asList(
        new ValidationFailedForFailingTestsMessage("validation command", Collections.emptyList()),
        new ValidationFailedForFailingTestsMessage(
            "validation command", Collections.singletonList("com.example.Foo.testMe")),
        new ValidationFailedForFailingTestsMessage(
            "validation command",
            Arrays.asList("com.example.Foo.testMe", "com.example.Foo.testMe2")));
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Fixed text regardless of the command or the number of failing tests.
    return "Validation Failed For Failing Tests Message";
  }
}
