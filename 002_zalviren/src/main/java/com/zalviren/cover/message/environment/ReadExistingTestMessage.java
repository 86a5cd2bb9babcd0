/*
 * Reports a failure to read an existing test Java file, keeping its path and the cause; Jackson
 * rebuilds it from testFile and cause, while getMessage is excluded from the JSON.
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

public class ReadExistingTestMessage extends EnvironmentMessage {
    public final Path testFile;

    public ReadExistingTestMessage(@JsonProperty("testFile") Path testFile, @JsonProperty("cause") Throwable e) {
        this.testFile = testFile;
        initCause(e);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Resolves testFile against the working directory on each call, so a stored relative path
        // still prints in absolute form; a null path would throw here.
        return "Failed to read the existing test Java file '" + testFile.toAbsolutePath() + "'";
    }

    @TestingOnly
    static List<ReadExistingTestMessage> createTestInstances() {
        Path path = Paths.get("my/test/file.java");
        return Collections.singletonList(
                new ReadExistingTestMessage(path.toAbsolutePath(), new IOException()));
    }
}
