/*
 * Reports that Mockito's inline mock maker is not configured. It has no state, so every instance
 * carries the same fixed text and needs only the no-argument constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class MockitoInlineMockMakerNotConfiguredMessage extends EnvironmentMessage {

  public MockitoInlineMockMakerNotConfiguredMessage() {}

  @JsonIgnore
  @Override
  public String getMessage() {
    return "The Mockito inline mock maker is not configured.";
  }

  @TestingOnly
  static List<MockitoInlineMockMakerNotConfiguredMessage> createTestInstances() {
    return Collections.singletonList(new MockitoInlineMockMakerNotConfiguredMessage());
  }
}
