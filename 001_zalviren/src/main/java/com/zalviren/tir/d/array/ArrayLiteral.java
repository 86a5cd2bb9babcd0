/*
 * Models an array literal as a step with an explicit array type and an ordered list of element
 * steps. The elements are the children in list order. Matching compares the lists through
 * TirUtils.equalLists with the given checker, and hashing folds them in through TirUtils.hashList
 * one level deeper. Printing joins the elements inside square brackets, showing immediates in
 * literal form.
 */
package com.zalviren.tir.d.array;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TirUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ArrayLiteral extends Step {

  static {
    LogSupport.getLogger(ArrayLiteral.class);
  }

  private List<Step> elements;

  public ArrayLiteral(final TypeDescriptor2 type, final List<Step> elements) {
    super(StepKind.arrayLiteral, type);
    // Only enforced with assertions enabled; the type is the whole literal's array type, not the
    // element type.
    assert TypeTerms.isArrayType(type) : "An array literal needs an array type";
    // The caller's list is kept by reference, so later changes to it are seen by children,
    // matching, hashing and printing.
    this.elements = elements;
  }

  public final List<Step> getElements() {
    return this.elements;
  }

  @Override
  public Step[] children() {
    // Builds a new array on each call, in list order; an empty element list gives an empty array.
    return this.elements.toArray(new Step[this.elements.size()]);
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
    if (super.matches(o, checker)
        && TirUtils.equalLists(this.elements, ((ArrayLiteral) o).elements, checker)) {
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
      // Elements are hashed at one less depth, so at depth 1 each element contributes only its
      // depth-0 hash.
      return Objects.hash(super.hashCodeDepth(depth), TirUtils.hashList(this.elements, depth - 1));
    }
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    appendPrefix(builder);
    builder.append("[");
    builder.append(
        this.elements.stream()
            .map(
                step -> {
                  // Immediates use their literal rendering and every other element uses its
                  // description. For example, two immediates followed by a non-immediate print as
                  // "[lit1, lit2, desc]".
                  if (step.getKind().equals(StepKind.immediate)) {
                    return ((ImmediateExpression) step).toLiteralString();
                  } else {
                    return step.describe().toString();
                  }
                })
            .collect(Collectors.joining(", ")));
    builder.append("]");
    return builder.toString();
  }
}
