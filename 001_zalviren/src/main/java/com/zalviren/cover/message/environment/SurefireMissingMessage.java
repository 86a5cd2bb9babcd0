/*
 * Reports that a project lacks the Surefire plugin, and keeps the expected plugin as a Dependency
 * that Jackson restores from the plugin property. The message is a fixed string that leaves out
 * the plugin's details, which travel only in the serialized field.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing a missing Surefire plugin. */
public class SurefireMissingMessage extends EnvironmentMessage {

  public final Dependency plugin;

  public SurefireMissingMessage(@JsonProperty("plugin") Dependency plugin) {
    this.plugin = plugin;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Surefire plugin not present";
  }

  static List<SurefireMissingMessage> createTestInstances() {
    return Collections.singletonList(
        new SurefireMissingMessage(
            new Dependency("", "", "", new Semver("1.0.0"), DependencyScope.TEST)));
  }
}
