/*
 * Reports a failure to create a static mock with Mockito, keeping the mocked class's name and the
 * underlying cause. It can be built from raw values, which carry Jackson property names on the
 * parameters, or directly from a MockStaticException.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.fuzztest.shared.proxy.mockito.MockStaticException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Error occurred during static mocking. */
public class MockitoStaticMockingMessage extends LimitationMessage {
  public final String className;

  public MockitoStaticMockingMessage(
      @JsonProperty("className") String className, @JsonProperty("cause") Throwable cause) {
    this.className = className;
    this.initCause(cause);
  }

  public MockitoStaticMockingMessage(MockStaticException e) {
    this.className = e.getClassName();
    // Attaches the exception's own cause rather than the exception itself, so the recorded cause
    // is the underlying error while the class name comes from the wrapper.
    this.initCause(e.getCause());
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Error while creating a static mock for class: " + className;
  }

  @TestingOnly
  static List<MockitoStaticMockingMessage> createTestInstances() {
    return Collections.singletonList(
        new MockitoStaticMockingMessage("java.lang.Thread", new RuntimeException("Cause msg")));
  }
}
