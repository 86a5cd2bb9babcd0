package com.zalviren.tir.expression.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

import javax.annotation.Nullable;

/** Reads a static field; the step has the field's type. */
public final class StaticFieldGetTerm extends Step {
  private final TypeDescriptor2 owner;
  private final String field;
  /** The field's type, as declared in the owner. */
  public final TypeDescriptor2 fieldType;
  /** Whether the field is final; null when not known. */
  @Nullable private final Boolean isFinal;

  public StaticFieldGetTerm(TypeDescriptor2 owner, String field, @Nullable Boolean isFinal) {
    this(owner, field, TypeTerms.getFieldTypeByName((ClassTypeTerm) owner, field), isFinal);
  }

  /** With the field's type given, as when a step is copied. */
  public StaticFieldGetTerm(TypeDescriptor2 owner, String field, TypeDescriptor2 fieldType,
      @Nullable Boolean isFinal) {
    super(StepKind.staticFieldGet, fieldType);
    this.owner = owner;
    this.field = field;
    this.fieldType = fieldType;
    this.isFinal = isFinal;
  }

  /** The class declaring the field. */
  public final TypeDescriptor2 getOwner() {
    return this.owner;
  }

  public final String getField() {
    return this.field;
  }

  @Nullable
  public final Boolean isFinal() {
    return this.isFinal;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final Step[] children() {
    return new Step[0];
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean localEquals(Object other) {
    return super.localEquals(other)
        && this.owner.equals(((StaticFieldGetTerm) other).owner)
        && this.field.equals(((StaticFieldGetTerm) other).field);
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.owner, this.field);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    return result.append(this.owner).append('.').append(this.field).toString();
  }
}
