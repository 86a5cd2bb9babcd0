/*
 * Reports an out-of-memory condition with a fixed text, carrying the underlying error as the
 * cause; @JsonCreator marks its constructor for Jackson.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class OutOfMemoryMessage extends EnvironmentMessage {

  @JsonCreator
  public OutOfMemoryMessage(@JsonProperty("cause") final Throwable cause) {
    // Runs the superclass no-argument constructor before the cause is attached.
    super();
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Out of memory.";
  }

  @TestingOnly
  static List<OutOfMemoryMessage> createTestInstances() {
    return Collections.singletonList(new OutOfMemoryMessage(new OutOfMemoryError()));
  }
}
