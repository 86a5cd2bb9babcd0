package com.zalviren.cover.message.validation;

import com.zalviren.cover.util.Configuration2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.apache.commons.lang3.time.DurationFormatUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class ValidationFailedForTimeoutMessage extends ValidationMessage {
  public final String command;
  /**
   * Stored as the words from DurationFormatUtils.formatDurationWords (e.g. "30 minutes"), not as a
   * Duration, so readers of this field get the formatted text.
   */
  public final String timeout;

  public ValidationFailedForTimeoutMessage(
      @JsonProperty("command") String command, @JsonProperty("timeout") Duration timeout) {
    this.command = command;
    this.timeout = DurationFormatUtils.formatDurationWords(timeout.toMillis(), true, true);
  }

  /**
   * Reads the message back from JSON, where the timeout is already the formatted text.
   */
  @JsonCreator
  ValidationFailedForTimeoutMessage(
      @JsonProperty("command") String command, @JsonProperty("timeout") String timeout) {
    this.command = command;
    this.timeout = timeout;
  }

  public static List<ValidationFailedForTimeoutMessage> createTestInstances() {
    // Uses Configuration2.extraLongTimeout as a representative duration for the single fixture.
    return Collections.singletonList(
        new ValidationFailedForTimeoutMessage(
            "dummy validation command", Configuration2.extraLongTimeout));
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Validation Failed For Timeout Message";
  }
}
