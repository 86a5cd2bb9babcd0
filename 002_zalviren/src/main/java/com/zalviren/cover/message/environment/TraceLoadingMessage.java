/*
 * Reports that an execution trace file could not be loaded, holding the file path and chaining the
 * failure as the cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class TraceLoadingMessage extends EnvironmentMessage {
    public final Path traceFile;

    public TraceLoadingMessage(@JsonProperty("traceFile") Path traceFile, @JsonProperty("cause") Throwable cause){
        this.traceFile = traceFile;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Appends the path unquoted, so the sample gives "Failed to load execution trace from "
        // followed by the absolute form of "a"; a null path prints "null".
        return "Failed to load execution trace from " + this.traceFile;
    }

    @TestingOnly
    static List<TraceLoadingMessage> createTestInstances() {
        final Path path = Paths.get("a").toAbsolutePath();
        return Collections.singletonList(new TraceLoadingMessage(path, new IOException()));
    }
}
