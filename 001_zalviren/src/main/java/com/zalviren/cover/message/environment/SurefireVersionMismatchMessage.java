/*
 * Describes a Surefire plugin judged too old for the test framework in use. It holds the plugin, a
 * detected version string, the framework dependency and a coverage-report flag, all mapped by
 * Jackson from properties of the same names. getMessage returns a fixed text and reads none of
 * these fields. The two test instances differ only in produceCoverageReports, so each value of the
 * flag gets a sample.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.List;

/** An {@link EnvironmentMessage} capturing Surefire/Framework mismatch. */
public class SurefireVersionMismatchMessage extends EnvironmentMessage {

  public final Dependency plugin;
  /**
   * Held as a plain string rather than a Semver, alongside plugin, whose Dependency already
   * carries a version.
   */
  public final String detected;
  public final Dependency framework;
  /**
   * Only stored and serialized; nothing in this class branches on it.
   */
  public final boolean produceCoverageReports;

  public SurefireVersionMismatchMessage(
      @JsonProperty("plugin") Dependency plugin,
      @JsonProperty("detected") String detected,
      @JsonProperty("framework") Dependency framework,
      @JsonProperty("produceCoverageReports") boolean produceCoverageReports) {
    this.plugin = plugin;
    this.detected = detected;
    this.framework = framework;
    this.produceCoverageReports = produceCoverageReports;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Surefire plugin too old";
  }

  static List<SurefireVersionMismatchMessage> createTestInstances() {
    List<SurefireVersionMismatchMessage> messages = new ArrayList<>();
    messages.add(
        new SurefireVersionMismatchMessage(
            new Dependency("surefire", "", "", new Semver("1.0.0"), DependencyScope.TEST),
            "1.0.0",
            new Dependency("junit", "", "", new Semver("1.0.0"), DependencyScope.TEST),
            false));
    messages.add(
        new SurefireVersionMismatchMessage(
            new Dependency("surefire", "", "", new Semver("1.0.0"), DependencyScope.TEST),
            "1.0.0",
            new Dependency("junit", "", "", new Semver("1.0.0"), DependencyScope.TEST),
            true));
    return messages;
  }
}
