package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** Indicates that the maven settings could not be loaded. */
public class MavenSettingsMessage extends EnvironmentMessage {
  @Nullable public final String location;

  /**
   * Construct a new MavenSettingsMessage with a helpful string describing the location of the
   * settings that couldn't be read.
   *
   * @param location the location of the settings file we couldn't read.
   */
  public MavenSettingsMessage(String location) {
    this(location, null);
  }

  /**
   * Construct a new MavenSettingsMessage with no string describing the location of the settings.
   *
   * @param cause the cause of this read failure.
   */
  public MavenSettingsMessage(Throwable cause) {
    // A bare null argument would not compile here, because it matches both this constructor and
    // the String one; cast it to choose.
    this(null, cause);
  }

  /**
   * Construct a new MavenSettingsMessage with a helpful string describing the location of the
   * settings that couldn't be read.
   *
   * @param location the location of the settings file we couldn't read.
   * @param cause the cause of this read failure.
   */
  @JsonCreator
  public MavenSettingsMessage(
      @JsonProperty("location") @Nullable String location,
      @JsonProperty("cause") @Nullable Throwable cause) {
    this.location = location;
    // Location and cause may both be null. Only this constructor is used for JSON.
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // With no location, as after the Throwable constructor, the text ends in "null".
    return "Failed to load maven settings: " + location;
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MavenSettingsMessage> createTestInstances() {
    return Arrays.asList(
        new MavenSettingsMessage("location of failure"), new MavenSettingsMessage(new IOException()));
  }
}
