/*
 * Wraps a failure to write the refactoring configuration file, carrying the file path and its
 * cause; Jackson restores both through the configFile and cause constructor properties, and the
 * text from getMessage is not serialized.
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

/**
 * Error while writing the refactoring configuration file.
 */
public class RefactoringConfigurationMessage extends EnvironmentMessage {

    public final Path configFile;

    public RefactoringConfigurationMessage(@JsonProperty("configFile") Path configFile,
                                           @JsonProperty("cause") Throwable e) {
        this.configFile = configFile;
        initCause(e);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The path is printed as given, so a relative path stays relative; the test instance
        // passes an absolute one.
        return "Failed to write refactoring configuration file '" + configFile + "'";
    }

    @TestingOnly
    static List<RefactoringConfigurationMessage> createTestInstances() {
        Path path = Paths.get("my/test/file.yml");
        return Collections.singletonList(
                new RefactoringConfigurationMessage(path.toAbsolutePath(), new IOException()));
    }
}
