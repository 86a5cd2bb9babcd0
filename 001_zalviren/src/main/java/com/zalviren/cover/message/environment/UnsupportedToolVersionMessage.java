/*
 * Reports a build tool found at a version other than the required one. It holds the tool name, the
 * required and found versions and an optional Java version as public fields for JSON.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class UnsupportedToolVersionMessage extends EnvironmentMessage {
  public final String tool;
  public final String requiredVersion;
  @Nullable public final String foundVersion;
  @Nullable public final String javaVersion;

  /**
   * Covers all four combinations of found version and Java version being present or null.
   */
  static List<UnsupportedToolVersionMessage> createTestInstances() {
    return Arrays.asList(
        new UnsupportedToolVersionMessage("Maven", "3.6.3+", "3.2.1", null),
        new UnsupportedToolVersionMessage("Maven", "3.6.3+", null, null),
        new UnsupportedToolVersionMessage("Maven", "3.6.3+", "3.2.1", "11.0.5"),
        new UnsupportedToolVersionMessage("Maven", "3.6.3+", null, "11.0.5"));
  }

  public UnsupportedToolVersionMessage(
      @JsonProperty("tool") String tool,
      @JsonProperty("requiredVersion") String requiredVersion,
      @JsonProperty("foundVersion") @Nullable String foundVersion,
      @JsonProperty("javaVersion") @Nullable String javaVersion) {
    this.tool = tool;
    this.requiredVersion = requiredVersion;
    this.foundVersion = foundVersion;
    this.javaVersion = javaVersion;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // javaVersion is not part of this text, and a null foundVersion appears as "found null".
    return "Unsupported "
        + tool
        + " version: found "
        + foundVersion
        + " but required "
        + requiredVersion;
  }
}
