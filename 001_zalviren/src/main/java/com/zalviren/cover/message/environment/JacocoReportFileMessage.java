/*
 * Reports an unusable JaCoCo report file, keeping its path and the underlying error as the cause
 * through the inherited initCause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class JacocoReportFileMessage extends EnvironmentMessage {
    public final Path file;

    public JacocoReportFileMessage(
            @JsonProperty("file") Path file,
            @JsonProperty("cause") Throwable cause) {
        this.file = file;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Only the path is printed; the cause, such as the sample's IOException "File not found",
        // does not appear in the text.
        return "Invalid JaCoCo report file: " + file;
    }

    static List<JacocoReportFileMessage> createTestInstances() {
        // The relative sample path is resolved against the working directory when the sample is
        // built.
        return Collections.singletonList(
                new JacocoReportFileMessage(Paths.get("path/to/trace/file").toAbsolutePath(), new IOException("File not found")));
    }
}
