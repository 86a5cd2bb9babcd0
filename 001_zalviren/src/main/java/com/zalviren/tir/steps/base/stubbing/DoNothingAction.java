package com.zalviren.tir.steps.base.stubbing;

/** The stubbed (void) method does nothing. */
public final class DoNothingAction implements MockAction {
  @Override
  public final <T> T accept(MockActionVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "doNothing()";
  }
}
