/*
 * Models reading an array's length as an int-typed step with one array operand. That operand is
 * the only child, so traversal, structural matching and depth-limited hashing all recurse into it.
 * The node is neither assignable nor side-effecting, and it prints as the operand's description in
 * parentheses followed by ".length".
 */
package com.zalviren.tir.d.array;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;

import java.util.Objects;

public class ArrayLength extends Step {

  static {
    LogSupport.getLogger(ArrayLength.class);
  }

  private Step array;

  public ArrayLength(final Step array) {
    // The result type is int whatever the element type of the operand is.
    super(StepKind.arrayGetLength, TypeTerms.intType);
    // The array-type check runs only when assertions are enabled; otherwise any operand is
    // accepted.
    assert TypeTerms.isArrayType(array.getType()) : "Array length requires array argument";
    this.array = array;
  }

  public final Step getArray() {
    return this.array;
  }

  public final void setArray(final Step array) {
    this.array = array;
  }

  @Override
  public Step[] children() {
    return new Step[] {this.array};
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
    // Because && short-circuits, the cast to ArrayLength only runs after super.matches has
    // succeeded; the operands are then compared through the supplied checker.
    if (super.matches(o, checker) && checker.match(this.array, ((ArrayLength) o).array)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCodeDepth(final int depth) {
    // Depth 0 stops recursion, so only the base class's hash is used; at depth 1 the operand is
    // hashed at depth 0, and so on down.
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    } else {
      return Objects.hash(super.hashCodeDepth(depth), this.array.hashCodeDepth(depth - 1));
    }
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    builder.append("(");
    builder.append(this.array.describe().toString());
    builder.append(")");
    builder.append(".length");
    return builder.toString();
  }
}
