/*
 * Reports a failure to write the report file, keeping the destination path and the exception,
 * which goes through initCause.
 */
package com.zalviren.cover.message.coveragereport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class CoverageReportWritingMessage extends FatalCoverageReportingMessage {
    public final Path destinationFile;

    public CoverageReportWritingMessage(
            @JsonProperty("destinationFile") Path destinationFile,
            @JsonProperty("cause") Throwable exception) {
        this.destinationFile = destinationFile;
        initCause(exception);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Relative paths are resolved against the current working directory here, so
        // destinationFile must be non-null when the message is read.
        return "Failed to write report file " + destinationFile.toAbsolutePath();
    }

    static List<CoverageReportWritingMessage> createTestInstances() {
        // The sample uses an absolute path, so toAbsolutePath in getMessage leaves it unchanged.
        Path path = Paths.get("a").toAbsolutePath();
        return Collections.singletonList(
                new CoverageReportWritingMessage(path, new IOException("Example cause")));
    }
}
