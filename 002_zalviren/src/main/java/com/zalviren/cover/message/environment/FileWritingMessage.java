/*
 * Reports a failed file write, holding the target path and the underlying cause. Jackson rebuilds
 * an instance from the "destination" and "cause" properties through the annotated constructor.
 * getMessage builds its text from the path alone.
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
 * Message for file writing errors.
 */
public class FileWritingMessage extends EnvironmentMessage {
    public final Path destination;

    public FileWritingMessage(
        @JsonProperty("destination") final Path destination,
        @JsonProperty("cause") final Throwable cause
    ) {
        this.destination = destination;
        // The cause is attached here rather than kept in a field, and it never appears in the text
        // that getMessage returns.
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // For a destination of out/a.txt the text is "Cannot write file to out/a.txt"; a null
        // destination prints as "null".
        return "Cannot write file to " + destination;
    }

    @TestingOnly
    static List<FileWritingMessage> createTestInstances() {
        // The fixture uses the JVM's temporary directory as the destination and an IOException as
        // the cause.
        return singletonList(new FileWritingMessage(
            Paths.get(System.getProperty("java.io.tmpdir")),
            new IOException("dummy IO Exception")
        ));
    }
}
