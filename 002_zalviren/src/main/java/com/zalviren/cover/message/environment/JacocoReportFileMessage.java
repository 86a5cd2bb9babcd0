/*
 * Reports a JaCoCo coverage report file that could not be used. It holds the file path and the
 * cause, rebuilt by Jackson from "file" and "cause"; getMessage names the path but not the cause.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Message for jacoco coverage file errors.
 */
public class JacocoReportFileMessage extends EnvironmentMessage {
    public final Path file;

    public JacocoReportFileMessage(
        @JsonProperty("file") final Path file,
        @JsonProperty("cause") final Throwable cause
    ) {
        this.file = file;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The path is printed exactly as stored, not made absolute, so a relative path stays
        // relative in this text.
        return "Invalid JaCoCo report file: " + file;
    }

    @TestingOnly
    static List<JacocoReportFileMessage> createTestInstances() {
        // The fixture makes the path absolute and gives the IOException a message, so both fields
        // carry visible content.
        return singletonList(new JacocoReportFileMessage(
            Paths.get("path/to/trace/file").toAbsolutePath(),
            new IOException("File not found")
        ));
    }
}
