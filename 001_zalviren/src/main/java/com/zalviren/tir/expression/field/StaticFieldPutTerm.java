package com.zalviren.tir.expression.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

/** Writes the value of a step into a static field; the step has no value. */
public final class StaticFieldPutTerm extends Step {
  private final TypeDescriptor2 owner;
  private final String field;
  private Step value;

  public StaticFieldPutTerm(TypeDescriptor2 owner, String field, Step value) {
    super(StepKind.staticFieldPut, TypeTerms.voidType);
    this.owner = owner;
    this.field = field;
    this.value = value;
  }

  /** The class declaring the field. */
  public final TypeDescriptor2 getOwner() {
    return this.owner;
  }

  public final String getField() {
    return this.field;
  }

  public final Step getValue() {
    return this.value;
  }

  public final void setValue(Step value) {
    this.value = value;
  }

  @Override
  public final boolean isAssignable() {
    return false;
  }

  @Override
  public final Step[] children() {
    return new Step[] {this.value};
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean localEquals(Object other) {
    return super.localEquals(other)
        && this.owner.equals(((StaticFieldPutTerm) other).owner)
        && this.field.equals(((StaticFieldPutTerm) other).field);
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.owner, this.field);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && checker.match(this.value, ((StaticFieldPutTerm) other).value);
  }

  @Override
  public final int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.value.hashCodeDepth(depth - 1));
  }

  @Override
  public final String toString() {
    return this.owner + "." + this.field + " = " + this.value.describe();
  }
}
