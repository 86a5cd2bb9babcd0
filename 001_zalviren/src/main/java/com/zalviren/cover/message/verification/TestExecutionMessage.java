package com.zalviren.cover.message.verification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import static java.util.Arrays.asList;

/**
 * Reports errors that occurred while executing a test.
 * This could be due to an assertion failure or for
 * any other reason involving the test.
 */
public class TestExecutionMessage extends VerificationMessage {
  /**
   * Java source-code of the test that did not pass
   */
  public final String testClassJavaCode;

  public TestExecutionMessage(@JsonProperty("testClassJavaCode") String testClassJavaCode,
                              @Nullable @JsonProperty("cause") Throwable cause) {
    this.testClassJavaCode = testClassJavaCode;
    // The cause is attached through initCause rather than a constructor argument. It may be null,
    // as in the second sample instance.
    initCause(cause);
  }

  /**
   * Left out of JSON because the text is built from testClassJavaCode.
   */
  @JsonIgnore
  @Override
  public String getMessage() {
    return "Test compiled, but did not pass " + testClassJavaCode;
  }

  static List<TestExecutionMessage> createTestInstances() {
    return asList(
      new TestExecutionMessage("Foo.bar", new RuntimeException("dummy execution message")),
      new TestExecutionMessage("zFoo.bar", null)
    );
  }
}
