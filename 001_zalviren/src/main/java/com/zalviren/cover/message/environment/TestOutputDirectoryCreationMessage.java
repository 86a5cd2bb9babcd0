/*
 * Reports a failure to create the test output directory at a given path, and keeps the triggering
 * exception as the cause through initCause rather than in a field. Jackson supplies both values
 * from the testOutputDirectory and cause properties. The message quotes the path, so the test
 * instance names the absolute form of my/test between single quotes.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing a failure when creating a test output directory. */
public class TestOutputDirectoryCreationMessage extends EnvironmentMessage {

  public final Path testOutputDirectory;

  public TestOutputDirectoryCreationMessage(
      @JsonProperty("testOutputDirectory") Path testOutputDirectory,
      @JsonProperty("cause") Throwable t) {
    this.testOutputDirectory = testOutputDirectory;
    this.initCause(t);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return new StringBuilder()
        .append("Failed to create test output directory in '")
        .append(testOutputDirectory)
        .append("'")
        .toString();
  }

  static List<TestOutputDirectoryCreationMessage> createTestInstances() {
    Path path = Paths.get("my/test").toAbsolutePath();
    return Collections.singletonList(
        new TestOutputDirectoryCreationMessage(path, new IOException()));
  }
}
