/*
 * Records a validation run that hit a timeout. The command is stored, and
 * GeneratorUtils.formatDuration turns the Duration into text once, at construction, so only the
 * formatted string is kept. getMessage returns a fixed title hidden from JSON.
 */
package com.zalviren.cover.message.validation;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.utils.Configuration2;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class ValidationFailedForTimeoutMessage extends ValidationMessage {
  public final String command;
  public final String timeout;

    public ValidationFailedForTimeoutMessage(
            @JsonProperty("command") String command,
            @JsonProperty("timeout") Duration duration
    ) {
        this.command = command;
        // The Duration itself is not stored; the public timeout field holds only the formatted
        // text.
        this.timeout = GeneratorUtils.formatDuration(duration);
    }

    @TestingOnly
    public static List<ValidationFailedForTimeoutMessage> createTestInstances() {

        // The sample uses the configured halfHourTimeout constant.
        ValidationFailedForTimeoutMessage validationFailedForTimeoutMessage = new ValidationFailedForTimeoutMessage(
                "dummy validation command",
                Configuration2.halfHourTimeout
        );

        return Collections.singletonList(validationFailedForTimeoutMessage);
    }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Validation Failed For Timeout Message";
  }
}
