/*
 * Reports a failed write to a destination path, accepting any Throwable as the cause and recording
 * it through the inherited initCause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class FileWritingMessage extends EnvironmentMessage {
  public final Path destination;

  public FileWritingMessage(
      @JsonProperty("destination") Path destination, @JsonProperty("cause") Throwable cause) {
    this.destination = destination;
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The path prints through its toString, so the sample reads "Cannot write file to " followed
    // by the system temporary directory.
    return "Cannot write file to " + destination;
  }

  static List<FileWritingMessage> createTestInstances() {
    return Collections.singletonList(
        new FileWritingMessage(Paths.get(System.getProperty("java.io.tmpdir")), new IOException("dummy IO Exception")));
  }
}
