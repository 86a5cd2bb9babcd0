/*
 * Reports a detected test output directory held as a Path. One constructor serves both callers and
 * Jackson, and getMessage appends the path's string form to fixed text.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class TestingOutputDirectoryDetectorMessage extends ProgressInfoMessage
{

    public final Path file;

    public TestingOutputDirectoryDetectorMessage(@JsonProperty("file") Path file)
    {
        this.file = file;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        return "Detected a test output directory: " + this.file;
    }

    static List<TestingOutputDirectoryDetectorMessage> createTestInstances()
    {
        // The sample path is made absolute against the current working directory, so its text
        // differs between machines.
        return Collections.singletonList(new TestingOutputDirectoryDetectorMessage(
            Paths.get("path/to/file").toAbsolutePath()));
    }
}
