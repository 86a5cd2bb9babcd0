/*
 * Reports that Maven settings could not be loaded, carrying either the settings location or an
 * underlying cause. Both convenience constructors delegate to the two-argument constructor, which
 * Jackson also uses to rebuild the message from JSON.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class MavenSettingsMessage extends EnvironmentMessage {

  @Nullable
  public final String location;

  public MavenSettingsMessage(final String location) {
    this(location, null);
  }

  public MavenSettingsMessage(final Throwable cause) {
    this(null, cause);
  }

  @JsonCreator
  public MavenSettingsMessage(@JsonProperty("location") @Nullable final String location, @JsonProperty("cause") @Nullable final Throwable cause) {
    this.location = location;
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // When the message is built from a cause alone, location is null, and string concatenation
    // yields "Failed to load maven settings: null".
    return "Failed to load maven settings: " + location;
  }

  @TestingOnly
  static List<MavenSettingsMessage> createTestInstances() {
    return Arrays.asList(
        new MavenSettingsMessage("location of failure"),
        new MavenSettingsMessage(new IOException()));
  }
}
