package com.zalviren.symbolic.opcodes;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionSubjectKind;
import com.zalviren.assertion.generator.core.Exclusion;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * An effect handler is some logic that can process Tir conditions to generate an assertion.
 */
public interface EffectHandler {
  Map<Step, Exclusion> computeValues(AssertionContext context, Set<Step> reachable);

  boolean isApplicable(Method method, GenerationTask task, AssertionContext context);

  boolean matches(Bound bound, AssertionContext context);

  /**
   * Notify the effect handler that some assertion statement has been made based off this effect
   * handler's rule.
   *
   * @param statement The Tir statement which has been asserted
   * @param task The current task, which should have this assertion applied to it
   * @param context The assertion context, which should have the assertion added to it
   */
  void recordAssertion(Step statement, GenerationTask task, AssertionContext context);

  int scoreOf(GenerationTask task);
  void configure(AssertionSubjectKind subjectKind);
}
