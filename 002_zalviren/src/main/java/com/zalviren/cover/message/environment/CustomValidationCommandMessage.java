/*
 * Environment message for a custom validation command that did not complete, storing the command
 * text and passing the optional Throwable on to initCause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class CustomValidationCommandMessage extends EnvironmentMessage {
    public final String command;

    public CustomValidationCommandMessage(@JsonProperty("command") final String command,
                                          @Nullable @JsonProperty("cause") final Throwable cause) {
        this.command = command;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The text names the command first, then the cause name and message supplied by
        // getCauseNameAndMessage.
        return command + " did not complete due to " + getCauseNameAndMessage();
    }

    @TestingOnly
    static List<CustomValidationCommandMessage> createTestInstances() {
        // The samples cover both a present IOException cause and a null cause.
        return Arrays.asList(
                new CustomValidationCommandMessage("mvn-dummy-command", new IOException("dummy-exception")),
                new CustomValidationCommandMessage("mvn-dummy-command", null));
    }

}
