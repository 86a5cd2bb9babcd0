/*
 * Reports a refactoring configuration file that could not be written, holding the target path and
 * the cause. Jackson rebuilds it from the configFile and cause properties, while the derived text
 * is excluded from JSON.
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
 * The refactoring configuration file could not be written.
 */
public class RefactoringConfigurationMessage extends EnvironmentMessage {

  public final Path configFile;

  public RefactoringConfigurationMessage(
      @JsonProperty("configFile") Path configFile,
      @JsonProperty("cause") Throwable cause) {
    this.configFile = configFile;
    this.initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The path appears exactly as stored, for example the absolute form of my/test/file.yml used
    // by the test instance.
    return "Failed to write refactoring configuration file '" + configFile + "'";
  }

  static List<RefactoringConfigurationMessage> createTestInstances() {
    final Path path = Paths.get("my/test/file.yml").toAbsolutePath();
    return Collections.singletonList(new RefactoringConfigurationMessage(path, new IOException()));
  }
}
