/*
 * Reports that running the tests failed. The failure is kept as the cause, and the text is built
 * from the cause's name and message.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

/** Running the tests failed. */
public class TestRunnerMessage extends InternalMessage {

  public TestRunnerMessage(
      @JsonProperty("cause") Throwable cause) {
    // The cause is the only state, and Jackson supplies it from the cause property.
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Test runner failed: " + getCauseNameAndMessage();
  }

  @TestingOnly
  static List<TestRunnerMessage> createTestInstances() {
    // The sample wraps a nested exception, so it has a cause that itself carries a target
    // exception.
    InvocationTargetException targetException =
        new InvocationTargetException(new Exception("A test target exception."));
    return Collections.singletonList(new TestRunnerMessage(targetException));
  }
}
