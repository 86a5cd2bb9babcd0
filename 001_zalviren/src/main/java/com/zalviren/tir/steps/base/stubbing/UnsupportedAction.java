package com.zalviren.tir.steps.base.stubbing;

/** A behaviour the test cannot stub; the real method is called instead. */
public final class UnsupportedAction implements MockAction {
  @Override
  public final <T> T accept(MockActionVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "unsupported()";
  }
}
