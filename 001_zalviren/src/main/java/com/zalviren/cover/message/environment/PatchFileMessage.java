/*
 * Reports a patch file that is invalid or unreadable. It holds the file's path and the cause, and
 * both are restored from JSON through the annotated constructor.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * The given patch file is invalid or could not be read.
 */
public class PatchFileMessage extends EnvironmentMessage {

  public final Path file;

  public PatchFileMessage(@JsonProperty("file") Path file, @JsonProperty("cause") Throwable cause) {
    this.file = file;
    this.initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Unlike the test file messages, the path is printed as given, without being made absolute.
    return "Invalid patch file: " + file;
  }

  static List<PatchFileMessage> createTestInstances() {
    return Collections.singletonList(
        new PatchFileMessage(Paths.get("path/to/trace/file").toAbsolutePath(), new IOException("File not found")));
  }
}
