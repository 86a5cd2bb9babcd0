/*
 * Reports the outcome of working directory detection as a progress message. The two-argument
 * constructor records a found directory and where it came from, and sets the flag to true. The
 * no-argument constructor records a miss with a null path and an empty location.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The message carrying the working directory detection result
 */
public class WorkingDirectoryDetectorMessage extends ProgressInfoMessage {
    public final boolean workingDirectoryDetected;
    public final Path workingDirectory;
    public final String location;

    public WorkingDirectoryDetectorMessage(@JsonProperty("workingDirectory") Path workingDirectory,
                                           @JsonProperty("location") String location) {
        workingDirectoryDetected = true;
        this.workingDirectory = workingDirectory;
        this.location = location;
    }

    /**
     * Used when nothing was detected; getMessage still renders, printing "null" for the directory
     * and nothing after "from".
     */
    public WorkingDirectoryDetectorMessage() {
        workingDirectoryDetected = false;
        workingDirectory = null;
        location = "";
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Detected working directory " + workingDirectory + " from " + location;
    }

    @TestingOnly
    static List<WorkingDirectoryDetectorMessage> createTestInstances() {
        // One sample from each constructor, so both the detected and undetected shapes are
        // covered.
        return Arrays.asList(new WorkingDirectoryDetectorMessage(),
                new WorkingDirectoryDetectorMessage(Paths.get("path/to/file").toAbsolutePath(), "location"));
    }
}
