/*
 * Reports that Mockito failed to initialise, keeping a list of quoted text lines and the
 * underlying exception as the cause; the text itself stays fixed.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MockitoInitializationMessage extends EnvironmentMessage {

  public final List<String> quotes;

  /**
   * The creator reads the quoted lines from the JSON property named message, not quotes. The list
   * is stored as given, and an empty list is accepted.
   */
  public MockitoInitializationMessage(
      @JsonProperty("message") final List<String> quotes,
      @JsonProperty("cause") final Throwable cause) {
    this.quotes = quotes;
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Mockito couldn't be initialized";
  }

  @TestingOnly
  static List<MockitoInitializationMessage> createTestInstances() {
    return Arrays.asList(
        new MockitoInitializationMessage(
            Arrays.asList("Hello World!", "", "Here's Mockito's excuse for not initializing correctly..."),
            new RuntimeException()),
        new MockitoInitializationMessage(Collections.emptyList(), new RuntimeException()));
  }
}
