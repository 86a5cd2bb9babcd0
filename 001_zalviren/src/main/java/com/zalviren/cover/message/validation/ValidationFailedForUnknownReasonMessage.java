/*
 * Reports a validation failure with no known cause, keeping only the command that was run;
 * getMessage returns a fixed label.
 */
package com.zalviren.cover.message.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ValidationFailedForUnknownReasonMessage extends ValidationMessage {

  public final String command;

  public ValidationFailedForUnknownReasonMessage(@JsonProperty("command") String command) {
    this.command = command;
  }

  /**
   * A single instance with a placeholder command.
   */
  static List<ValidationFailedForUnknownReasonMessage> createTestInstances() {
    return Collections.singletonList(new ValidationFailedForUnknownReasonMessage("validation command"));
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Same text for every command.
    return "Validation Failed For Unknown Reason Message";
  }
}
