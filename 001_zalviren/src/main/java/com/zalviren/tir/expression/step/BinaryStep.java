package com.zalviren.tir.expression.step;

import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;

import java.util.Objects;

/**
 * An access to an element of an array: the array is the left operand and the index the right one.
 * The step's type is the array's component type.
 */
public abstract class BinaryStep extends Step {
  protected Step left;
  protected Step right;

  protected BinaryStep(StepKind kind, Step left, Step right) {
    super(kind, TypeTerms.getComponentType(left.getType()));
    this.left = left;
    this.right = right;
  }

  public final Step getArray() {
    return this.left;
  }

  public final void setArray(Step array) {
    this.left = array;
  }

  public final Step getIndex() {
    return this.right;
  }

  public final void setIndex(Step index) {
    this.right = index;
  }

  @Override
  public Step[] children() {
    return new Step[] {this.left, this.right};
  }

  /** Prints "array[index]". */
  protected final String formatAccess() {
    return this.left.describe() + "[" + this.right.describe() + "]";
  }

  @Override
  public boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && checker.match(this.left, ((BinaryStep) other).left)
        && checker.match(this.right, ((BinaryStep) other).right);
  }

  @Override
  public int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.left.hashCodeDepth(depth - 1),
        this.right.hashCodeDepth(depth - 1));
  }
}
