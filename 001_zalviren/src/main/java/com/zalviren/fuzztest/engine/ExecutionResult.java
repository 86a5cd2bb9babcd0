package com.zalviren.fuzztest.engine;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.tir.mocking2.EmptyMockInvocations;
import com.zalviren.tir.expression.step.Step;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Encapsulates the result of executing a test case: the {@link RecordedValues}, arguments, return
 * value, mock invocations, thrown exception, fatal error, message, step values and coverage.
 */
public final class ExecutionResult {

  /** The recorded values read and written by the test. */
  @Nullable public final RecordedValues recordedValues;

  /** Input arguments (if available). */
  @Nullable public final List<Object> arguments;

  /** The return value (if any). */
  @Nullable public final Object returnValue;

  /**
   * Never null here; the short constructor supplies an empty invocation set.
   */
  public final MockMethodInvocations mockInvocations;

  /** The exception that occurred while executing the test (if any). */
  @Nullable public final Throwable exception;

  /** An error at the test case level (if any). */
  @Nullable public final Throwable fatalError;

  /** The message (if any). */
  @Nullable public final BaseMessage message;

  /** Values by TIR step. */
  public final Map<Step, Object> inputValues;

  public final EdgeCoverage coverage;

  /** Whether the run went through without an executor failure. */
  public final boolean finished;

  /** Whether user code caught a NullPointerException during the run. */
  public final boolean nullPointerSeen;

  public ExecutionResult(
      @Nullable RecordedValues recordedValues,
      MockMethodInvocations mockInvocations,
      @Nullable List<Object> arguments,
      @Nullable Object returnValue,
      @Nullable Throwable uncheckedException,
      @Nullable Throwable fatalError,
      @Nullable BaseMessage message,
      Map<Step, Object> inputValues,
      EdgeCoverage coverage,
      boolean finished,
      boolean nullPointerSeen) {
    this.recordedValues = recordedValues;
    this.mockInvocations = mockInvocations;
    this.arguments = arguments;
    this.returnValue = returnValue;
    this.exception = uncheckedException;
    this.fatalError = fatalError;
    this.message = message;
    this.inputValues = inputValues;
    this.coverage = coverage;
    this.finished = finished;
    this.nullPointerSeen = nullPointerSeen;
  }

  /**
   * Builds a result with coverage only: no recorded values, arguments, return value, exception or
   * message, and an empty step-value map.
   */
  public ExecutionResult(EdgeCoverage coverage, boolean finished, boolean nullPointerSeen) {
    this(
        null,
        new EmptyMockInvocations(),
        null,
        null,
        null,
        null,
        null,
        Collections.emptyMap(),
        coverage,
        finished,
        nullPointerSeen);
  }
}
