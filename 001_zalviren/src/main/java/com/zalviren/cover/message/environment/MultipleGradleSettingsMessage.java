package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * A message indicating the paths of the Gradle settings files found for a project.
 *
 * <p>Used when we find there are multiple Gradle settings file for a project.
 */
public class MultipleGradleSettingsMessage extends EnvironmentMessage {
  public final Path settingsModule;
  public final Path settingsParent;

  /**
   * Create a new MultipleGradleSettingsMessage.
   *
   * @param settingsModule The location of the settings we've discovered in the module/submodule
   *     level.
   * @param settingsParent The location of the settings we've discovered in the parent level.
   */
  public MultipleGradleSettingsMessage(
      @JsonProperty("settingsModule") Path settingsModule,
      @JsonProperty("settingsParent") Path settingsParent) {
    this.settingsModule = settingsModule;
    this.settingsParent = settingsParent;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The module path is listed before the parent path, each written with its Path string form.
    return "The Gradle project has multiple settings files: "
        + settingsModule
        + ", "
        + settingsParent;
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MultipleGradleSettingsMessage> createTestInstances() {
    // toAbsolutePath resolves against the working directory, so the exact paths depend on where
    // the tests run.
    return Collections.singletonList(
        new MultipleGradleSettingsMessage(
            Paths.get("myproject/module/settings.gradle").toAbsolutePath(),
            Paths.get("myproject/settings.gradle").toAbsolutePath()));
  }
}
