package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Has no state; the type alone says that the inline mock maker needs configuring.
 */
public class MockitoInlineMockMakerNotConfiguredMessage extends EnvironmentMessage {
  @JsonIgnore
  @Override
  public String getMessage() {
    return "The Mockito inline mock maker is not configured.";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MockitoInlineMockMakerNotConfiguredMessage> createTestInstances() {
    return Collections.singletonList(new MockitoInlineMockMakerNotConfiguredMessage());
  }
}
