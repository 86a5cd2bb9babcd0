package com.zalviren.fuzztest.engine;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking2.EmptyMockInvocations;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Encapsulates the result (if any) of a test execution.
 *
 */
public final class ExecutionResult2 {

  public final Tir testCase;
  public final int sequence;
  public final Action spec;
  /**
   * outcome comes from the caller and is kept apart from nullPointerSeen. The short constructor
   * always sets nullPointerSeen to false, whatever outcome says.
   */
  public final IncompletenessReasons outcome;
  @Nullable public final RecordedValues recordedValues;
  /**
   * Stored as passed, without a copy. The short constructor supplies an empty map that cannot be
   * modified.
   */
  public final Map<Step, Object> valuesByVariable;
  @Nullable public final Throwable thrown;
  @Nullable
  public final BaseMessage message;
  public final MockMethodInvocations mockInvocations;
  public final boolean nullPointerSeen;

  public ExecutionResult2(Tir testCase, int sequence,
      Action spec, IncompletenessReasons outcome,
      @Nullable RecordedValues recordedValues,
      Map<Step,Object> valuesByVariable,
      MockMethodInvocations mockInvocations,
      @Nullable Throwable thrown,
      @Nullable
      BaseMessage message, boolean nullPointerSeen)
  {
    this.testCase = testCase;
    this.sequence = sequence;
    this.spec = spec;
    this.outcome = outcome;
    this.recordedValues = recordedValues;
    this.valuesByVariable = valuesByVariable;
    this.mockInvocations = mockInvocations;
    this.thrown = thrown;
    this.message = message;
    this.nullPointerSeen = nullPointerSeen;
  }

  /**
   * For results with no run data: no recorded values, exception or message, an empty variable map,
   * an empty mock record and nullPointerSeen false.
   */
  public ExecutionResult2(Tir testCase, int sequence, Action spec, IncompletenessReasons outcome) {
    this(testCase, sequence, spec, outcome, null, Collections.emptyMap(), new EmptyMockInvocations(), null, null, false);
  }

}
