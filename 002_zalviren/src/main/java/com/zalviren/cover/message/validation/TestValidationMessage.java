/*
 * Reports how many generated tests validation removed and keeps the validation command when one
 * was given. getMessage builds its text from the count only and is hidden from JSON.
 */
package com.zalviren.cover.message.validation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Validation message for generated tests that fail.
 */
public class TestValidationMessage extends ValidationMessage {
  public final int numOfTestsRemoved;
  @Nullable
  public final String validationCommand;

    public TestValidationMessage(
        @JsonProperty("numOfTestsRemoved") int numOfTestsRemoved,
        @Nullable
        @JsonProperty("validationCommand") String validationCommand
    )  {
        this.numOfTestsRemoved = numOfTestsRemoved;
        this.validationCommand = validationCommand;
    }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The count is joined as it is: 3 gives "3 tests have been removed due to validation issues",
    // and 1 gives "1 tests".
    return numOfTestsRemoved + " tests have been removed due to validation issues";
  }

    @TestingOnly
    static List<TestValidationMessage> createTestInstances() {

        TestValidationMessage message = new TestValidationMessage(1, "dummy validation cmd");
        // Covers the case of a null command.
        TestValidationMessage messageWithNoCustomValidationCmd = new TestValidationMessage(1, null);
        return Arrays.asList (message, messageWithNoCustomValidationCmd);

    }

}
