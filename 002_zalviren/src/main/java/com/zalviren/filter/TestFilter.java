package com.zalviren.filter;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.JNISandboxPolicyViolationMessage;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.NoNonThrowingInputsMessage;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;
import com.zalviren.cover.message.verification.TestCompilationMessage;

/**
 * Which generated tests a run keeps: each flag keeps the tests of one kind that would otherwise
 * be dropped. The analysis session makes it from the configuration's keep features.
 */
public final class TestFilter {

  public final boolean keepTestsWithoutAssertions;
  public final boolean keepNonCompilingTests;
  public final boolean keepNondeterministicTests;
  public final boolean keepThrowingTests;
  public final boolean keepTestsWithViolations;

  public TestFilter(
      boolean keepTestsWithoutAssertions,
      boolean keepNonCompilingTests,
      boolean keepNondeterministicTests,
      boolean keepThrowingTests,
      boolean keepTestsWithViolations) {
    this.keepTestsWithoutAssertions = keepTestsWithoutAssertions;
    this.keepNonCompilingTests = keepNonCompilingTests;
    this.keepNondeterministicTests = keepNondeterministicTests;
    this.keepThrowingTests = keepThrowingTests;
    this.keepTestsWithViolations = keepTestsWithViolations;
  }

  /**
   * Whether a test that carries this message is kept: a message of one of the five kinds is kept
   * only with its keep flag, any other message always.
   *
   * @param message the test's message
   * @return true when the test is kept
   */
  public boolean accepts(BaseMessage message) {
    if (message instanceof NoMeaningfulAssertionMessage) {
      return keepTestsWithoutAssertions;
    } else if (message instanceof TestCompilationMessage) {
      return keepNonCompilingTests;
    } else if (message instanceof NonDeterministicMethodMessage) {
      return keepNondeterministicTests;
    } else if (message instanceof NoNonThrowingInputsMessage) {
      return keepThrowingTests;
    } else if (message instanceof SandboxingPolicyViolationMessage
        || message instanceof JNISandboxPolicyViolationMessage) {
      return keepTestsWithViolations;
    }
    return true;
  }

  /**
   * Whether a test that failed with this exception is kept, by its message.
   *
   * @param exception the failure
   * @return true when the test is kept
   */
  public boolean acceptsException(BaseException exception) {
    return accepts(exception.getBaseMessage());
  }
}
