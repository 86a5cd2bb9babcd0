/*
 * Wraps a failure to close a ClassLoader, keeping only the originating exception as its cause and
 * returning a fixed description.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Closing a ClassLoader failed. */
public class ClassLoaderClosingMessage extends InternalMessage {

  public ClassLoaderClosingMessage(
      @JsonProperty("cause") Throwable e) {
    // The cause is the only state, and Jackson supplies it from the cause property.
    initCause(e);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The text leaves out the cause, so its details reach a reader only through the cause itself.
    return "Failed to close a ClassLoader";
  }

  @TestingOnly
  static List<ClassLoaderClosingMessage> createTestInstances() {
    return Collections.singletonList(
        new ClassLoaderClosingMessage(new IOException("A simple reason")));
  }
}
