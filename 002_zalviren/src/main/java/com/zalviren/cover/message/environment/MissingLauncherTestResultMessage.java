/*
 * Reports that the launcher location could not be determined. It carries no fields of its own,
 * only an optional cause attached at construction.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class MissingLauncherTestResultMessage extends EnvironmentMessage {

  public MissingLauncherTestResultMessage(@Nullable @JsonProperty("cause") final Throwable cause) {
    // Accepts null as well as a real cause, as the two test instances show.
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Unable to determine location of the launcher";
  }

  @TestingOnly
  static List<MissingLauncherTestResultMessage> createTestInstances() {
    return Arrays.asList(
        new MissingLauncherTestResultMessage(new IOException("dummy")),
        new MissingLauncherTestResultMessage(null));
  }
}
