package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Has no fields of its own; the only state is the cause, which may be null.
 */
public class MissingLauncherTestResultMessage extends EnvironmentMessage {

  /**
   * Create a new MissingLauncherTestResultMessage.
   *
   * @param cause The cause of this message.
   */
  public MissingLauncherTestResultMessage(@Nullable @JsonProperty("cause") Throwable cause) {
    // cause can be null if the property is missing from the JSON
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Unable to determine location of the launcher";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MissingLauncherTestResultMessage> createTestInstances() {
    // One instance has a cause and one has none, so both forms are exercised.
    return Arrays.asList(
      new MissingLauncherTestResultMessage(new IOException("dummy")),
      new MissingLauncherTestResultMessage(null));
  }
}
