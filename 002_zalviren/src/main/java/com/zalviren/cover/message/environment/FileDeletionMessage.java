/*
 * Environment message for a file that could not be deleted, holding the path and passing the
 * IOException on to initCause. The text itself is fixed, so the path is read only through the
 * public field or getPath.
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

public class FileDeletionMessage extends EnvironmentMessage {
    public final Path path;

    public FileDeletionMessage(@JsonProperty("path") final Path path, @JsonProperty("cause") final IOException cause) {
        this.path = path;
        initCause(cause);
    }

    @JsonIgnore
    public Path getPath() {
        return path;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Cannot delete file";
    }

    @TestingOnly
    static List<FileDeletionMessage> createTestInstances() {
        // The sample path is the JVM temporary directory from java.io.tmpdir, so it varies by
        // machine.
        return Collections.singletonList(
                new FileDeletionMessage(Paths.get(System.getProperty("java.io.tmpdir")), new IOException("dummy IO Exception")));
    }
}
