/*
 * Carries an environment problem where the detected JUnit Jupiter engine version cannot be
 * launched, holding the found version and a list of rejected versions. Jackson builds it from JSON
 * through the annotated constructor, and getMessage returns fixed text that is kept out of the
 * JSON.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JunitJupiterEngineIncompatibleMessage extends EnvironmentMessage {

  public final String junitEngineVersion;
  public final List<String> incompatibleEngineVersions;

  public JunitJupiterEngineIncompatibleMessage(
      @JsonProperty("junitEngineVersion") String junitEngineVersion,
      @JsonProperty("incompatibleEngineVersions") List<String> incompatibleEngineVersions) {
    this.junitEngineVersion = junitEngineVersion;
    // The caller's list is stored by reference, so later changes to it show through this field.
    this.incompatibleEngineVersions = incompatibleEngineVersions;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Compatible JUnit Jupiter Launcher missing";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<JunitJupiterEngineIncompatibleMessage> createTestInstances() {
    // One instance with three rejected versions and one with an empty list.
    return Arrays.asList(
        new JunitJupiterEngineIncompatibleMessage(
            "5.0.0-M1", Arrays.asList("5.0.0-M1", "5.0.0-M2", "5.0.0-M3")),
        new JunitJupiterEngineIncompatibleMessage("5.0.0-M1", Collections.emptyList()));
  }
}
