/*
 * Reports that a working directory does not exist. The path is its only serialized field, and the
 * readable text is built from it on demand.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** Working directory does not exist. */
public class WorkingDirectoryInvalidMessage extends EnvironmentMessage {

  public final Path workingDirectory;

  /**
   * Jackson binds the JSON property workingDirectory to this parameter when it rebuilds the
   * message from its serialized form.
   */
  public WorkingDirectoryInvalidMessage(@JsonProperty("workingDirectory") Path workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // A null path is concatenated as text, so the quotes would enclose the word null.
    return "Working directory does not exist: '" + workingDirectory + "'";
  }

  @TestingOnly
  static List<WorkingDirectoryInvalidMessage> createTestInstances() {
    // The path is made absolute so the sample shows a full path resolved against the current
    // directory.
    Path dir = Paths.get("my/test").toAbsolutePath();
    return Collections.singletonList(new WorkingDirectoryInvalidMessage(dir));
  }
}
