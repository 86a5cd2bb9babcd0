package com.zalviren.tir.expression.step;

import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

/**
 * An assertion comparing an actual with an expected value, with an optional message; a negated
 * assertion checks the opposite.
 */
public abstract class AssertionStep extends Step {
  private Step actual;
  private Step expected;
  private String message;
  private final boolean negated;

  protected AssertionStep(StepKind kind, TypeDescriptor2 type, Step actual, Step expected,
      String message, boolean negated) {
    super(kind, type);
    this.actual = actual;
    this.expected = expected;
    this.message = message;
    this.negated = negated;
  }

  public final Step getActual() {
    return this.actual;
  }

  public final void setActual(Step actual) {
    this.actual = actual;
  }

  public final Step getExpected() {
    return this.expected;
  }

  public final void setExpected(Step expected) {
    this.expected = expected;
  }

  public final String getMessage() {
    return this.message;
  }

  public final void setMessage(String message) {
    this.message = message;
  }

  public final boolean isInverted() {
    return this.negated;
  }

  @Override
  public final boolean isAssignable() {
    return false;
  }

  @Override
  public Step[] children() {
    return new Step[] {this.actual, this.expected};
  }

  /** Prints "actual, expected, message: text". */
  protected final String formatOperands() {
    return this.actual.describe() + ", " + this.expected.describe() + ", message: " + this.message;
  }

  @Override
  public boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && this.negated == ((AssertionStep) other).negated
        && checker.match(this.actual, ((AssertionStep) other).actual)
        && checker.match(this.expected, ((AssertionStep) other).expected);
  }

  @Override
  public int hashCodeDepth(int depth) {
    if (depth == 0) {
      return Objects.hash(super.hashCodeDepth(depth), this.negated);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.negated,
        this.actual.hashCodeDepth(depth - 1), this.expected.hashCodeDepth(depth - 1));
  }
}
