/*
 * Reports a failure to overwrite a generated test Java file, keeping the file path and the cause;
 * Jackson rebuilds it from the testFile and cause properties, and getMessage is left out of the
 * JSON.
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

public class OverwriteTestMessage extends EnvironmentMessage {
    public final Path testFile;

    public OverwriteTestMessage(@JsonProperty("testFile") Path testFile, @JsonProperty("cause")Throwable e) {
        this.testFile = testFile;
        initCause(e);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Resolves the path at call time, so a relative path like my/test/file.java is shown
        // against the current working directory; testFile must not be null here.
        return "Failed to overwrite the created test Java file '" + testFile.toAbsolutePath() + "'";
    }

    @TestingOnly
    static List<OverwriteTestMessage> createTestInstances() {
        Path path = Paths.get("my/test/file.java");
        return Collections.singletonList(
                new OverwriteTestMessage(path.toAbsolutePath(), new IOException()));
    }
}
