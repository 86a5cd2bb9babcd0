/*
 * Reports whether a working directory was found, with the directory and the place it came from. A
 * two-argument constructor, also used by Jackson, marks the message as detected. The no-argument
 * constructor marks it as not detected, with no directory.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class WorkingDirectoryDetectorMessage extends ProgressInfoMessage
{
    public final boolean workingDirectoryDetected;
    public final Path workingDirectory;
    public final String location;


    /**
     * Jackson reads only workingDirectory and location, so workingDirectoryDetected is true for
     * every message read back from JSON.
     */
    public WorkingDirectoryDetectorMessage(@JsonProperty("workingDirectory") Path workingDirectory,
                                           @JsonProperty("location") String location)
    {
        this.workingDirectoryDetected = true;
        this.workingDirectory = workingDirectory;
        this.location = location;
    }

    public WorkingDirectoryDetectorMessage()
    {
        // The not-detected case: directory null and location empty. Callers should check
        // workingDirectoryDetected before using workingDirectory.
        this.workingDirectoryDetected = false;
        this.workingDirectory = null;
        this.location = "";
    }


    @Override
    @JsonIgnore
    public String getMessage()
    {
        // Builds the text from the directory and the location even in the not-detected case.
        return "Detected working directory " + this.workingDirectory + " from " + this.location;
    }

    static List<WorkingDirectoryDetectorMessage> createTestInstances()
    {
        // Covers both constructors: one not-detected sample and one with an absolute path and a
        // location.
        return Arrays.asList(new WorkingDirectoryDetectorMessage(),
                new WorkingDirectoryDetectorMessage(Paths.get("path/to/file").toAbsolutePath(), "location"));
    }
}
