package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MockitoInitializationMessage extends EnvironmentMessage {

  /**
   * The constructor reads these lines from the JSON property "message", not "quotes".
   */
  public final List<String> quotes;

  /**
   * Creates a new message indicating that Mockito could not initialize correctly.
   *
   * @param quotes the message produced from the initialization step.
   * @param cause An optional additional cause for the initialization failure.
   */
  public MockitoInitializationMessage(
      @JsonProperty("message") List<String> quotes, @JsonProperty("cause") Throwable cause) {
    // Stored as given. An empty list is accepted, as in the second test instance.
    this.quotes = quotes;
    // cause can be null if the property is missing from the JSON
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Mockito couldn't be initialized";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<MockitoInitializationMessage> createTestInstances() {
    return Arrays.asList(
        new MockitoInitializationMessage(
            Arrays.asList("Hello World!", "", "Here's Mockito's excuse for not initializing correctly..."),
            new RuntimeException()),

        new MockitoInitializationMessage(Collections.emptyList(), new RuntimeException()));
  }
}
