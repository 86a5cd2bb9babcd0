/*
 * Names an entry-point option in use together with the path it points to.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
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
  public @JsonIgnore String getMessage() {
    // With entryPoint "patch file", this reads "Using patch file: " followed by the path. The
    // label is free text supplied by the caller.
    return "Using " + entryPoint + ": " + path;
  }

  @TestingOnly
  static List<EntryPointsOptionsDetectorMessage> createTestInstances() {
    // The test path is made absolute against the working directory, so the exact text differs
    // between machines.
    return Collections.singletonList(
        new EntryPointsOptionsDetectorMessage("patch file", Paths.get("path/to/file").toAbsolutePath()));
  }
}
