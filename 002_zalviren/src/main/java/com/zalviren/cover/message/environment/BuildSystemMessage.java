/*
 * Environment message describing a build system failure, with an optional command and exit code.
 * It is built from plain text, from text plus command details, or from a Throwable. getMessage
 * returns only the text, while getCauseMessage puts the command and exit code lines before it when
 * they are present.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BuildSystemMessage extends EnvironmentMessage {
    /**
     * This default text survives only when the Throwable constructor gets a null cause.
     */
    private String message = "An error occurred when using build system.";
    private String command;
    private Integer exitCode;

    public BuildSystemMessage(@Nonnull String message) {
        this.message = message;
    }

    public BuildSystemMessage(@Nonnull String message, @Nullable String command, @Nullable Integer exitCode) {
        this.message = message;
        this.command = command;
        this.exitCode = exitCode;
    }

    @JsonCreator
    public BuildSystemMessage(@JsonProperty("cause") Throwable cause) {
        // A non-null cause replaces the text with its own message, which may itself be null.
        if (cause != null) {
            message = cause.getMessage();
        }
        initCause(cause);
    }

    @Override
    public String getCauseMessage() {
        StringBuilder messageBuilder = new StringBuilder();
        // Example: command "gradle build", exit code 1 and text "failed" give "Build command:
        // gradle build\nExit code: 1\nfailed"; with both null, only the text is returned.
        if (command != null) {
            messageBuilder.append("Build command: ").append(command).append("\n");
        }
        if (exitCode != null) {
            messageBuilder.append("Exit code: ").append(exitCode).append("\n");
        }

        messageBuilder.append(message);
        return messageBuilder.toString();
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return message;
    }

    @TestingOnly
    static List<BuildSystemMessage> createTestInstances() {
        return Collections.singletonList(
                new BuildSystemMessage("An error occurred when using build system."));
    }
}
