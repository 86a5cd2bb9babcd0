/*
 * Wraps an out-of-memory failure as an environment message whose cause is the original throwable
 * and whose text is always "Out of memory."; the explicit JsonCreator lets Jackson rebuild it from
 * its cause property.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The JVM has run out of memory.
 */
public class OutOfMemoryMessage extends EnvironmentMessage {

  @JsonCreator
  public OutOfMemoryMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Out of memory.";
  }

  static List<OutOfMemoryMessage> createTestInstances() {
    return Collections.singletonList(new OutOfMemoryMessage(new OutOfMemoryError()));
  }
}
