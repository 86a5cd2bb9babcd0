/*
 * Reports a failure to insert a test into a created test file, keeping that file's path and the
 * underlying error as the cause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class InsertTestMessage extends EnvironmentMessage {
  final public Path testFile;

  public InsertTestMessage(
          @JsonProperty("testFile") Path testFile,
          @JsonProperty("cause") Throwable cause
  ) {
    this.testFile = testFile;
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // toAbsolutePath resolves a relative path against the process's working directory each time
    // this runs; a null testFile throws a NullPointerException here.
    return "Failed to insert a test into the created test Java file '" + testFile.toAbsolutePath() + "'";
  }

  static List<InsertTestMessage> createTestInstances() {
    // The sample path is made absolute up front, so it prints unchanged.
    Path path = Paths.get("my/test/file.java").toAbsolutePath();
    return Collections.singletonList(
        new InsertTestMessage(path, new IOException()));
  }
}
