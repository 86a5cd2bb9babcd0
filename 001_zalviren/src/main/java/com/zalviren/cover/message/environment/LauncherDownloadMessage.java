package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class LauncherDownloadMessage extends EnvironmentMessage {

  public final String version;

  /**
   * Create a new LauncherDownloadMessage to indicate that an error occurred downloading the
   * launcher.
   *
   * @param version The version of the launcher we were trying to download.
   */
  @JsonIgnore
  public LauncherDownloadMessage(String version) {
    // This constructor is marked @JsonIgnore, so Jackson builds instances only through the
    // two-argument constructor, which also restores the cause.
    this(version, null);
  }

  /**
   * Create a new LauncherDownloadMessage to indicate that an error occurred downloading the
   * launcher.
   *
   * @param version The version of the launcher we were trying to download.
   * @param cause The underlying cause of this exception occurring.
   */
  public LauncherDownloadMessage(
      @JsonProperty("version") String version, @Nullable @JsonProperty("cause") Throwable cause) {
    this.version = version;
    // cause can be null if the property is missing from the JSON
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The version and cause are not part of this text; readers take them from the field and the
    // cause.
    return "Failed to download the Launcher";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<LauncherDownloadMessage> createTestInstances() {
    // Covers both a present cause and a null cause.
    return Arrays.asList(
        new LauncherDownloadMessage("dummy-launcher-version", new IOException("dummy-cause")),
        new LauncherDownloadMessage("dummy-launcher-version", null));
  }
}
