/*
 * Reports that an existing test file could not be read. It keeps the file's path and the
 * underlying error, builds its text on demand and keeps that text out of JSON.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** We couldn't read the existing test file. */
public class ReadExistingTestMessage extends EnvironmentMessage {

  public final Path testFile;

  public ReadExistingTestMessage(
      @JsonProperty("testFile") Path testFile,
      @JsonProperty("cause") Throwable cause) {
    this.testFile = testFile;
    this.initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // toAbsolutePath resolves a relative path against the working directory at the time the text
    // is built; an absolute path is printed unchanged.
    return "Failed to read the existing test Java file '" + testFile.toAbsolutePath() + "'";
  }

  static List<ReadExistingTestMessage> createTestInstances() {
    final Path path = Paths.get("my/test/file.java").toAbsolutePath();
    return Collections.singletonList(new ReadExistingTestMessage(path, new IOException()));
  }
}
