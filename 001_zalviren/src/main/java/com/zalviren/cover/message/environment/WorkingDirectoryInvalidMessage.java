/*
 * Reports that the configured working directory does not exist, carrying the path as a public
 * field for JSON and quoting it in the message.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class WorkingDirectoryInvalidMessage extends EnvironmentMessage {
  public final Path workingDirectory;

  public WorkingDirectoryInvalidMessage(@JsonProperty("workingDirectory") Path workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Working directory does not exist: '" + workingDirectory + "'";
  }

  static List<WorkingDirectoryInvalidMessage> createTestInstances() {
    // Resolved against the current directory of the running process, so the sample path differs
    // from one machine to another.
    Path path = Paths.get("my/test").toAbsolutePath();
    return Collections.singletonList(new WorkingDirectoryInvalidMessage(path));
  }
}
