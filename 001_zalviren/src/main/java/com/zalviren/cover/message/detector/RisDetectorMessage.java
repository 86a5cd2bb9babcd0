/*
 * Records the trace repository directory along with two flags, defaultTrace and repository. All
 * three fields are final and come from the single constructor, which Jackson also uses to read the
 * message back. Only the directory appears in the text.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class RisDetectorMessage extends ProgressInfoMessage
{

    public final boolean defaultTrace;
    public final boolean repository;
    public final Path directory;

    /**
     * The JSON key for defaultTrace is invalid, not defaultTrace, so any change to the key also
     * changes how stored JSON maps onto this field.
     */
    public RisDetectorMessage(
        @JsonProperty("invalid") boolean defaultTrace,
        @JsonProperty("repository") boolean repository,
        @JsonProperty("directory") Path directory)
    {
        this.defaultTrace = defaultTrace;
        this.repository = repository;
        this.directory = directory;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        // Only directory feeds the text; the two flags are carried only as fields.
        return "Using default trace repository at " + this.directory;
    }

    static List<RisDetectorMessage> createTestInstances()
    {
        // toAbsolutePath resolves against the current working directory, so the sample path
        // depends on where the process runs. The three samples cover all flags off and each flag
        // set alone.
        Path pathToFile = Paths.get("path/to/file").toAbsolutePath();
        return Arrays.asList(
            new RisDetectorMessage(false, false, pathToFile),
            new RisDetectorMessage(true, false, pathToFile),
            new RisDetectorMessage(false, true, pathToFile));
    }
}
