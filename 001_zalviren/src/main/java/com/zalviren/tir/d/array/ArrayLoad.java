/*
 * Models reading one array element as a binary step: the left operand is the array and the right
 * operand is the index. Both are children in that order, the read reports no side effects, and it
 * prints through the shared access formatter.
 */
package com.zalviren.tir.d.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.BinaryStep;
import com.zalviren.tir.expression.step.Step;

public final class ArrayLoad extends BinaryStep {
  public ArrayLoad(final Step array, final Step index) {
    super(StepKind.arrayLoad, array, index);
  }

  @Override
  public final Step[] children() {
    // The array comes before the index, so visitors walking the children see the array operand
    // first.
    return new Step[] {this.left, this.right};
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return formatAccess();
  }
}
