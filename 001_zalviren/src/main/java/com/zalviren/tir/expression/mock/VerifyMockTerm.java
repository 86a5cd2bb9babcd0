package com.zalviren.tir.expression.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.VerifyStep;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.steps.base.MockMethodTerm;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Verifies that a method of a mock was called the expected number of times with arguments that fit
 * the matchers. The step has no value.
 */
public final class VerifyMockTerm extends Step implements Targeted, FieldStep, VerifyStep {
  private final ArgumentFlags method;
  private Step target;
  private final List<ArgumentMatcher> argumentMatchers;
  private final int times;

  public VerifyMockTerm(ArgumentFlags method, Step target, List<ArgumentMatcher> argumentMatchers,
      int times) {
    super(StepKind.verifyMock, TypeTerms.voidType);
    this.method = method;
    this.target = target;
    this.argumentMatchers = new ArrayList<>(argumentMatchers);
    this.times = times;
  }

  public final ArgumentFlags getMethod() {
    return this.method;
  }

  @Override
  public final ArgumentFlags getInvocation() {
    return this.method;
  }

  @Override
  public final Step getTarget() {
    return this.target;
  }

  @Override
  public final void setTarget(Step target) {
    this.target = target;
  }

  @Override
  public final Step getReceiver() {
    return this.target;
  }

  public final List<ArgumentMatcher> getArgumentMatchers() {
    return this.argumentMatchers;
  }

  /** The expected number of calls. */
  public final int getTimes() {
    return this.times;
  }

  @Override
  public final boolean isAssignable() {
    return false;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final Step[] children() {
    List<Step> children = new ArrayList<>();
    children.add(this.target);
    children.addAll(MockMethodTerm.valueSteps(this.argumentMatchers));
    return children.toArray(new Step[0]);
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean localEquals(Object other) {
    return super.localEquals(other) && this.method.equals(((VerifyMockTerm) other).method)
        && this.times == ((VerifyMockTerm) other).times;
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.method, this.times);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && checker.match(this.target, ((VerifyMockTerm) other).target)
        && MockMethodTerm.matchersMatch(this.argumentMatchers,
            ((VerifyMockTerm) other).argumentMatchers, checker);
  }

  @Override
  public final int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.target.hashCodeDepth(depth - 1));
  }

  @Override
  public final String toString() {
    return "verify(" + this.target.describe() + ", times(" + this.times + "))."
        + this.method.getName() + "("
        + this.argumentMatchers.stream().map(Object::toString).collect(Collectors.joining(", "))
        + ")";
  }
}
