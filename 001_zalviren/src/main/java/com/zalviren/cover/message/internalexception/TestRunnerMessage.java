/*
 * Wraps the throwable raised while running generated tests and renders its name and message after
 * the fixed prefix "Test runner failed: ".
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

/**
 * A generic class that deals with all internal issues when Cover fails to run generated tests.
 */
public class TestRunnerMessage extends InternalMessage {

  public TestRunnerMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return new StringBuilder("Test runner failed: ")
    .append(getCauseNameAndMessage())
    .toString();
  }

  static List<TestRunnerMessage> createTestInstances() {
    // The sample cause is an InvocationTargetException whose target is another exception, so it
    // tests a cause that itself wraps one. The catch returns it as the single instance.
    try {
      throw new InvocationTargetException(new Exception("A test target exception."));
    } catch(Exception e) {
      return Collections.singletonList(new TestRunnerMessage(e));
    }
  }
}
