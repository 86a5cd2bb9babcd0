package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Has no state; only the type and the fixed text say that Mockito is absent.
 */
public class MockitoNotInstalledMessage extends EnvironmentMessage {

  @JsonIgnore
  @Override
  public String getMessage() {
    return "The Mockito dependency is not present in your project.";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MockitoNotInstalledMessage> createTestInstances() {
    return Collections.singletonList(new MockitoNotInstalledMessage());
  }
}
