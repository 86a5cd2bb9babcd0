/*
 * Reports a Gradle project with two settings files, one in the module and one in its parent, and
 * names both paths in its text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class MultipleGradleSettingsMessage extends EnvironmentMessage {

  public final Path settingsModule;

  public final Path settingsParent;

  public MultipleGradleSettingsMessage(
      @JsonProperty("settingsModule") final Path settingsModule,
      @JsonProperty("settingsParent") final Path settingsParent) {

    this.settingsModule = settingsModule;
    this.settingsParent = settingsParent;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Paths render through toString in module-then-parent order, for example "The Gradle project
    // has multiple settings files: /a/module/settings.gradle, /a/settings.gradle".
    return "The Gradle project has multiple settings files: " + settingsModule + ", " + settingsParent;
  }

  @TestingOnly
  static List<MultipleGradleSettingsMessage> createTestInstances() {
    // Test paths are made absolute against the current working directory, so their text varies
    // with where the tests run.
    return Collections.singletonList(
        new MultipleGradleSettingsMessage(
            Paths.get("myproject/module/settings.gradle").toAbsolutePath(),
            Paths.get("myproject/settings.gradle").toAbsolutePath()));
  }
}
