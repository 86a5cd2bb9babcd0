/*
 * Reports an internal failure to close a class loader, carrying the underlying throwable as its
 * cause while getMessage returns one fixed sentence.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ClassLoaderClosingMessage extends InternalMessage {
  /**
   * Jackson fills the cause from the JSON property of that name, and initCause attaches it;
   * getMessage does not read it.
   */
  public ClassLoaderClosingMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Failed to close a ClassLoader";
  }

  static List<ClassLoaderClosingMessage> createTestInstances() {
    return Collections.singletonList(
        new ClassLoaderClosingMessage(new IOException("A simple reason")));
  }
}
