/*
 * Carries a build-system error text, with an optional command and exit code. Three constructors
 * set different subsets of these fields. getCauseMessage joins the command, the exit code and the
 * text into lines, while getMessage returns only the text.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BuildSystemMessage extends EnvironmentMessage {

    /**
     * The default text remains only when the Throwable constructor gets a null cause, because
     * every other constructor overwrites it.
     */
    private String message = "An error occurred when using build system.";
    private String command;
    private Integer exitCode;

    public BuildSystemMessage(@Nonnull String message) {
        this.message = message;
    }

    public BuildSystemMessage(@Nonnull String message,
                              @Nullable String command,
                              @Nullable Integer exitCode) {
        this.message = message;
        this.command = command;
        this.exitCode = exitCode;
    }

    @JsonCreator
    public BuildSystemMessage(@JsonProperty("cause") Throwable cause) {
        // With a null cause the default text stays. Otherwise the cause's own message replaces it.
        if (cause != null) {
            this.message = cause.getMessage();
        }
        initCause(cause);
    }

    @Override
    public String getCauseMessage() {
        // Lines appear only for fields that were set. Command "mvn test" with exit code 1 gives
        // "Build command: mvn test\nExit code: 1\n" followed by the text.
        StringBuilder causeMessage = new StringBuilder();
        if (command != null) {
            causeMessage.append("Build command: " + command + "\n");
        }
        if (exitCode != null) {
            causeMessage.append("Exit code: " + exitCode + "\n");
        }
        causeMessage.append(message);
        return causeMessage.toString();
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return message;
    }

    static List<BuildSystemMessage> createTestInstances() {
        return Collections.singletonList(
            new BuildSystemMessage("An error occurred when using build system."));
    }
}
