/*
 * Models allocating a new array of a given array type with one size operand. The size is the only
 * child, is compared through the checker in matching, and is hashed one level deeper. The step
 * reports no side effects. Printing turns the type's text into a constructor expression by putting
 * the size inside the last pair of brackets.
 */
package com.zalviren.tir.d.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

public class NewArray extends Step {

  private Step size;

  public NewArray(final TypeDescriptor2 type, final Step size) {
    super(StepKind.arrayConstructor, type);
    // The type must be an array type with an array depth of at least one; both checks run only
    // with assertions enabled.
    assert TypeTerms.isArrayType(type) && TypeTerms.getArrayDepth(type) > 0
        : "Array constructor requires an array type";
    this.size = size;
  }

  public final Step getSize() {
    return this.size;
  }

  /**
   * The new size is not checked, so any step can replace the one given at construction.
   */
  public final void setSize(final Step size) {
    this.size = size;
  }

  @Override
  public Step[] children() {
    return new Step[] {this.size};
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
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean matches(final Object o, final EqualityChecker checker) {
    if (super.matches(o, checker) && checker.match(this.size, ((NewArray) o).size)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCodeDepth(final int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    } else {
      // At depth 0 only the base hash counts; at depth 1 the size contributes its own depth-0
      // hash.
      return Objects.hash(super.hashCodeDepth(depth), this.size.hashCodeDepth(depth - 1));
    }
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    // If the type prints as "int[]" and the size is the immediate 5, the builder holds "new
    // int[]", then "new int[" after the replacement, then "new int[5" and finally "new int[5]".
    builder.append("new ").append(getType().toString());
    // drop the closing bracket of the array type so the size can be placed inside it
    builder.replace(builder.length() - 1, builder.length(), "");
    // An immediate size prints its raw value rather than its description, so a constant appears
    // bare inside the brackets.
    if (this.size instanceof ImmediateExpression) {
      builder.append(((ImmediateExpression) this.size).getRawValue());
    } else {
      builder.append(this.size.describe());
    }
    builder.append("]");
    return builder.toString();
  }
}
