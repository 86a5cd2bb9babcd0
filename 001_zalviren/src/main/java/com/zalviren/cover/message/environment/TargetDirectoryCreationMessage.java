/*
 * Reports a failure to create a target directory under a working directory, and keeps the
 * underlying exception as the cause. Jackson passes the path and the cause through the
 * constructor, which hands the Throwable to initCause instead of storing it in a field.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing a failure when creating a target directory. */
public class TargetDirectoryCreationMessage extends EnvironmentMessage {

  public final Path workingDirectory;

  public TargetDirectoryCreationMessage(
      @JsonProperty("workingDirectory") Path workingDirectory, @JsonProperty("cause") Throwable t) {
    this.workingDirectory = workingDirectory;
    this.initCause(t);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Wraps the path in single quotes, so the test instance's text ends with the absolute path of
    // my/test followed by a quote.
    return new StringBuilder("Failed to create target directory in '")
        .append(workingDirectory)
        .append("'")
        .toString();
  }

  static List<TargetDirectoryCreationMessage> createTestInstances() {
    Path path = Paths.get("my/test").toAbsolutePath();
    return Collections.singletonList(new TargetDirectoryCreationMessage(path, new IOException()));
  }
}
