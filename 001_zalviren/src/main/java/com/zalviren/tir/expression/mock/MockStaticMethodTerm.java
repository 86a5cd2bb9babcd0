package com.zalviren.tir.expression.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.MockMethodTerm;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.List;

/** Stubbing of a static method of a mocked class. */
public final class MockStaticMethodTerm extends MockMethodTerm {
  public MockStaticMethodTerm(ArgumentFlags method, Step target, List<ArgumentMatcher> argumentMatchers,
      List<MockAction> actions) {
    super(StepKind.mockStaticMethod, method, target, argumentMatchers, actions);
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "whenStatic(" + formatStubbing() + ")";
  }
}
