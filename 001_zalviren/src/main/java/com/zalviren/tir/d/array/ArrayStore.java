/*
 * Models writing a value into an array element. The binary base holds the array (left) and the
 * index (right), and this class adds the stored value as a third child. Matching and depth-limited
 * hashing extend the base behaviour with the value. The step reports side effects and prints as
 * the access, " = ", then the formatted value.
 */
package com.zalviren.tir.d.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.BinaryStep;
import com.zalviren.tir.expression.step.ExpressionKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;

import java.util.Objects;

public class ArrayStore extends BinaryStep implements ExpressionKind {

  private Step value;

  public ArrayStore(final Step array, final Step index, final Step value) {
    super(StepKind.arrayStore, array, index);
    // getType() is the step's own type as fixed by the superclass constructor; the value's type
    // must be a subtype of it. The check runs only with assertions enabled.
    assert TypeTerms.isSubtype(value.getType(), getType())
        : "Result type must flow from assigned value";
    this.value = value;
  }

  @Override
  public final Step getValue() {
    return this.value;
  }

  public final void setValue(final Step value) {
    this.value = value;
  }

  @Override
  public Step[] children() {
    // The value comes last, giving the order array, index, value.
    return new Step[] {this.left, this.right, this.value};
  }

  @Override
  public final boolean isAssignable() {
    return false;
  }

  @Override
  public final boolean hasSideEffects() {
    // Unlike the load and the other array steps, a store reports side effects, because it changes
    // the array's contents.
    return true;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean matches(final Object o, final EqualityChecker checker) {
    // The stored values must also match under the checker, on top of whatever super.matches
    // compares; the cast runs only after that call succeeds.
    if (super.matches(o, checker) && checker.match(this.value, ((ArrayStore) o).value)) {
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
      // The value is hashed one level deeper; at depth 0 it does not contribute at all.
      return Objects.hash(super.hashCodeDepth(depth), this.value.hashCodeDepth(depth - 1));
    }
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(formatAccess());
    builder.append(" = ");
    builder.append(formatValue());
    return builder.toString();
  }
}
