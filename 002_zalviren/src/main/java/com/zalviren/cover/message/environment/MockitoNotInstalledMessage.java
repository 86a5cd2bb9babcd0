/*
 * Reports that the Mockito dependency is absent. The message has no fields and a fixed text, so
 * any two instances render identically.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class MockitoNotInstalledMessage extends EnvironmentMessage {

  public MockitoNotInstalledMessage() {}

  @JsonIgnore
  @Override
  public String getMessage() {
    return "The Mockito dependency is not present in your project.";
  }

  @TestingOnly
  static List<MockitoNotInstalledMessage> createTestInstances() {
    return Collections.singletonList(new MockitoNotInstalledMessage());
  }
}
