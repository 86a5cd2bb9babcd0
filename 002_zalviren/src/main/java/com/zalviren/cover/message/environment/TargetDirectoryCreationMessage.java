/*
 * Reports a failure to create the target directory under a working directory. It carries that
 * directory and the underlying exception so both travel through JSON and feed the text built by
 * getMessage.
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

public class TargetDirectoryCreationMessage extends EnvironmentMessage {
    public final Path workingDirectory;

    public TargetDirectoryCreationMessage(
            @JsonProperty("workingDirectory") final Path workingDirectory,
            @JsonProperty("cause") final Throwable cause) {

        this.workingDirectory = workingDirectory;
        // Chains the failure as this throwable's cause, so callers walking getCause reach the
        // original exception.
        initCause(cause);
    }

    /**
     * Ignored by Jackson, so the text is rebuilt from workingDirectory after deserialization; for
     * example, /x/my/test gives "Failed to create target directory in '/x/my/test'".
     */
    @JsonIgnore
    @Override
    public String getMessage() {
        return "Failed to create target directory in '" + this.workingDirectory + "'";
    }

    @TestingOnly
    static List<TargetDirectoryCreationMessage> createTestInstances() {
        final Path path = Paths.get("my/test").toAbsolutePath();
        return Collections.singletonList(new TargetDirectoryCreationMessage(path, new IOException()));
    }
}
