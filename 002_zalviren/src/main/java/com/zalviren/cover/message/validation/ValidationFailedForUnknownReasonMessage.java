/*
 * Records a validation run that failed for no identified reason. It keeps only the command read
 * from JSON, returns a fixed title from getMessage and offers one sample instance.
 */
package com.zalviren.cover.message.validation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ValidationFailedForUnknownReasonMessage extends ValidationMessage {
  public final String command;

    public ValidationFailedForUnknownReasonMessage(
            @JsonProperty("command") String command) {
        this.command = command;
    }

    @TestingOnly
    static List<ValidationFailedForUnknownReasonMessage> createTestInstances() {
        return Collections.singletonList(
                new ValidationFailedForUnknownReasonMessage("validation command")
        );
    }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The command is not part of this text.
    return "Validation Failed For Unknown Reason Message";
  }
}
