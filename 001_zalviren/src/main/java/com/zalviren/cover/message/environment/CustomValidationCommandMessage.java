/*
 * Reports that a custom validation command did not complete. It holds the command, and the failure
 * is attached as the cause. getMessage combines the command with whatever getCauseNameAndMessage
 * returns for that cause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class CustomValidationCommandMessage extends EnvironmentMessage
{
    public final String command;

    /**
     * The cause may be null, and it goes to initCause instead of a field.
     */
    public CustomValidationCommandMessage(@JsonProperty("command") String command,
                                          @Nullable @JsonProperty("cause") Throwable cause)
    {
        this.command = command;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        // The text depends on the attached cause, so it changes with the cause passed to the
        // constructor.
        return command + " did not complete due to " + getCauseNameAndMessage();
    }

    static List<CustomValidationCommandMessage> createTestInstances()
    {
        // Samples cover both a present IOException cause and a null cause.
        return Arrays.asList(new CustomValidationCommandMessage("mvn-dummy-command",
                new IOException("dummy-exception")), new CustomValidationCommandMessage("mvn-dummy-command", null));
    }
}
