/*
 * Reports a file that could not be deleted, keeping its path as a field and the underlying
 * IOException as the cause through the inherited initCause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class FileDeletionMessage extends EnvironmentMessage {

  public final Path path;

  public FileDeletionMessage(
      @JsonProperty("path") Path path, @JsonProperty("cause") IOException cause) {
    this.path = path;
    initCause(cause);
  }

  @JsonIgnore
  public Path getPath() {
    return path;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The text never includes the path; readers use the path field or getPath, which is hidden
    // from JSON so the path is written once, under "path".
    return "Cannot delete file";
  }

  static List<FileDeletionMessage> createTestInstances() {
    return Collections.singletonList(
        new FileDeletionMessage(Paths.get(System.getProperty("java.io.tmpdir")), new IOException("dummy IO Exception")));
  }
}
