/*
 * Carries one detected test output directory as a progress message. The path is set once in the
 * constructor, which Jackson can bind from a JSON "file" property, and getMessage renders it as
 * text while staying out of the JSON.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Report the output directory from the build
 */
public class TestingOutputDirectoryDetectorMessage extends ProgressInfoMessage {
    public final Path file;

    public TestingOutputDirectoryDetectorMessage(@JsonProperty("file") final Path file) {
        this.file = file;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Detected a test output directory: " + file;
    }

    @TestingOnly
    static List<TestingOutputDirectoryDetectorMessage> createTestInstances() {
        // The sample path is made absolute, so its text depends on the working directory of the
        // running process.
        return Collections.singletonList(new TestingOutputDirectoryDetectorMessage(Paths.get("path/to/file").toAbsolutePath()));
    }
}
