/*
 * Records how many generated tests were dropped because they failed validation, and optionally the
 * command used to validate them. getMessage reports only the count.
 */
package com.zalviren.cover.message.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class TestValidationMessage extends ValidationMessage {
  public final int     numOfTestsRemoved;

  /**
   * Null when no command was recorded; the test instances include this case.
   */
  @Nullable
  public final String validationCommand;

  public TestValidationMessage(@JsonProperty("numOfTestsRemoved") int numOfTestsRemoved,
                               @Nullable @JsonProperty("validationCommand") String validationCommand) {
    this.numOfTestsRemoved = numOfTestsRemoved;
    this.validationCommand = validationCommand;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Prints the count as given, so 1 reads "1 tests have been removed due to validation issues".
    return numOfTestsRemoved + " tests have been removed due to validation issues";
  }

  /**
   * One instance with a command and one with a null command, both removing one test.
   */
  static List<TestValidationMessage> createTestInstances() {
    final TestValidationMessage testInstance0 = new TestValidationMessage(1, "dummy validation cmd");
    final TestValidationMessage testInstance1 = new TestValidationMessage(1, null);

    return Arrays.asList(testInstance0, testInstance1);
  }
}
