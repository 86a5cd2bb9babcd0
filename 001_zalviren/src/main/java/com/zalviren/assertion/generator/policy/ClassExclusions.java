package com.zalviren.assertion.generator.policy;

import com.zalviren.assertion.generator.core.AssertionPolicy;
import com.zalviren.assertion.generator.core.AssertionSubjectKind;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.symbolic.opcodes.EffectHandler;
import com.zalviren.tir.expression.step.Step;

/**
 * The assertion generator's policy: the return value, the arguments and the instance of a call
 * are asserted, each after the effect handler is told which kind of subject it selects
 * assertions for; an exception is asserted unless its class is one of this tool's own.
 */
@DoesNotCallUserCode
public class ClassExclusions implements AssertionPolicy {
  private final EffectHandler effectHandler;

  @DoesNotCallUserCode
  public ClassExclusions(EffectHandler effectHandler) {
    this.effectHandler = effectHandler;
  }

  @Override
  public void reset() {
    effectHandler.configure(AssertionSubjectKind.FOR_RETURN_VALUE);
  }

  @Override
  public boolean shouldAssertReturnValue() {
    effectHandler.configure(AssertionSubjectKind.FOR_RETURN_VALUE);
    return true;
  }

  @Override
  public boolean shouldAssertException(Step callStep, Throwable exception) {
    return !com.zalviren.assertion.generator.exclusion.ClassExclusions.isExcluded(
        exception.getClass().getName());
  }

  @Override
  public boolean shouldAssertArgument(Step step) {
    effectHandler.configure(AssertionSubjectKind.FOR_ARGUMENT);
    return true;
  }

  @Override
  public boolean shouldAssertInstance() {
    effectHandler.configure(AssertionSubjectKind.FOR_THIS);
    return true;
  }
}
