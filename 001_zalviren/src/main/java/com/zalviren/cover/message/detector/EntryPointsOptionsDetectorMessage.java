/*
 * Reports an entry-point option in use: a label for its kind and the path it points to.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class EntryPointsOptionsDetectorMessage extends ProgressInfoMessage {

    public final String entryPoint;
    public final Path path;

    public EntryPointsOptionsDetectorMessage(
            @JsonProperty("entryPoint") String entryPoint, @JsonProperty("path") Path path) {
        this.entryPoint = entryPoint;
        this.path = path;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The path is printed as given. With the sample it reads "Using patch file: " followed by
        // the absolute path.
        return "Using " + entryPoint + ": " + path;
    }

    static List<EntryPointsOptionsDetectorMessage> createTestInstances() {
        return Collections.singletonList(
                new EntryPointsOptionsDetectorMessage(
                        "patch file", Paths.get("path/to/file").toAbsolutePath()));
    }
}
