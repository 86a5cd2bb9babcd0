/*
 * Upload outcome naming a file that was not found when the upload was attempted. The path, set at
 * construction from the JSON property path, is its only state, and getMessage turns it into a
 * sentence holding the absolute path that Jackson does not serialize.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class UploadFileMissingMessage extends UploadMessage {
    public final Path path;

    public UploadFileMissingMessage(@JsonProperty("path") Path path) {
        this.path = path;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // toAbsolutePath resolves a relative path against the current working directory, so the
        // text can differ from the stored path: "reports/x" becomes the full path under the
        // working directory.
        return "The file " +
               path.toAbsolutePath() +
               " could not be found when attempting the upload";
    }

    @TestingOnly
    static List<UploadFileMissingMessage> createTestInstances() {
        // Both samples use the system temp directory; the second also adds a warning.
        UploadFileMissingMessage message =
                new UploadFileMissingMessage(Paths.get(System.getProperty("java.io.tmpdir")));
        UploadFileMissingMessage messageWithWarning =
                new UploadFileMissingMessage(Paths.get(System.getProperty("java.io.tmpdir")));
        messageWithWarning.uploadWarnings.add(new IOException("Oops!"));

        return Arrays.asList(message, messageWithWarning);
    }
}
