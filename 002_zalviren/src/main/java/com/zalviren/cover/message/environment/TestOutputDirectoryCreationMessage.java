/*
 * Reports a failure to create the test output directory. It carries the directory path and the
 * exception that caused the failure, so both survive a JSON round trip and feed getMessage.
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

public class TestOutputDirectoryCreationMessage extends EnvironmentMessage {
    public final Path testOutputDirectory;

    public TestOutputDirectoryCreationMessage(
            @JsonProperty("testOutputDirectory") final Path testOutputDirectory,
            @JsonProperty("cause") final Throwable cause) {

        this.testOutputDirectory = testOutputDirectory;
        // Chains the failure as the cause of this throwable.
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Quotes the path; the sample resolves "my/test" against the current directory, giving for
        // example "Failed to create test output directory in '/x/my/test'".
        return "Failed to create test output directory in '" + this.testOutputDirectory + "'";
    }

    @TestingOnly
    static List<TestOutputDirectoryCreationMessage> createTestInstances() {
        final Path path = Paths.get("my/test").toAbsolutePath();
        return Collections.singletonList(new TestOutputDirectoryCreationMessage(path, new IOException()));
    }
}
