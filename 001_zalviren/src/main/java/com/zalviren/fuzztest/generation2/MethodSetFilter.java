/*
 * Tests whether a step, or any step of a TIR, invokes an instance method whose name and descriptor
 * are in a fixed set.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.Step;

import java.util.Set;

/** Matches TIRs with a step that calls one of a given set of instance methods. */
public final class MethodSetFilter {
  private Set<NameAndDescriptor> methods;

  public MethodSetFilter(Set<NameAndDescriptor> methods) {
    this.methods = methods;
  }

  /**
   * Only InstanceMethodExpression steps can match, so static calls and other steps return false,
   * and overloads with a different descriptor do not match.
   */
  public final boolean matchesMethod(Step expression) {
    if (!(expression instanceof InstanceMethodExpression)) {
      return false;
    }
    NameAndDescriptor nad =
        NameAndDescriptor.fromExecutable(
            ((InstanceMethodExpression) expression).getMethod().getExecutable());
    return methods.contains(nad);
  }

  public final boolean anyMatches(Tir tir) {
    return tir.getStepList().getSteps().stream().anyMatch(this::matchesMethod);
  }
}
