/*
 * Reports use of a default trace repository at a directory, with two flags stored alongside it.
 * Only the directory appears in the display text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class RisDetectorMessage extends ProgressInfoMessage {
  public final boolean defaultTrace;
  public final boolean repository;
  public final Path directory; // The default trace directory

  public RisDetectorMessage(
      @JsonProperty("invalid") boolean defaultTrace,
      @JsonProperty("repository") boolean repository,
      @JsonProperty("directory") Path directory) {
    this.defaultTrace = defaultTrace;
    this.repository = repository;
    this.directory = directory;
  }

  @Override
  public @JsonIgnore String getMessage() {
    // The flags never change the text; with the directory /abs/path, it reads "Using default trace
    // repository at /abs/path".
    return "Using default trace repository at " + directory;
  }

  @TestingOnly
  static List<RisDetectorMessage> createTestInstances() {
    Path file = Paths.get("path/to/file").toAbsolutePath();
        // Covers the all-false case and each flag set on its own, all with the same absolute path.
        return Arrays.asList(
            new RisDetectorMessage(false, false, file),
            new RisDetectorMessage(true, false, file),
            new RisDetectorMessage(false, true, file));
  }
}
