package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class MockitoStaticMockingNotSupportedMessage extends EnvironmentMessage {

  public final Semver version;

  /**
   * Creates a message indicating that Mockito static mocking is not supported because the Mockito
   * version is lower than 3.4.0
   *
   * @param version The current Mockito version.
   */
  public MockitoStaticMockingNotSupportedMessage(
      @Nullable @JsonProperty("version") Semver version) {
    // May be null when no version was found.
    this.version = version;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // Uses the Semver string form, so 2.0.1 gives "... Found version: 2.0.1", and a null version
    // prints "null".
    return "Mockito static mocking is not supported prior to version 3.4.0. Found version: "
        + version;
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MockitoStaticMockingNotSupportedMessage> createTestInstances() {
    return Collections.singletonList(
        new MockitoStaticMockingNotSupportedMessage(new Semver("2.0.1")));
  }
}
