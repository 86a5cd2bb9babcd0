/*
 * Reports that the generated test file could not be overwritten, holding the file path and the
 * failure that caused it.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** The created test file could not be overwritten. */
public class OverwriteTestMessage extends EnvironmentMessage {

  public final Path testFile;

  public OverwriteTestMessage(
      @JsonProperty("testFile") Path testFile,
      @JsonProperty("cause") Throwable cause) {
    this.testFile = testFile;
    this.initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The path is made absolute only when this text is built, so a relative path resolves against
    // the current working directory at that moment; the test instance passes a path that is
    // already absolute.
    return "Failed to overwrite the created test Java file '" + testFile.toAbsolutePath() + "'";
  }

  static List<OverwriteTestMessage> createTestInstances() {
    final Path path = Paths.get("my/test/file.java").toAbsolutePath();
    return Collections.singletonList(new OverwriteTestMessage(path, new IOException()));
  }
}
