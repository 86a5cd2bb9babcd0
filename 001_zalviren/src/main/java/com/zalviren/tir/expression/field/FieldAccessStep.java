package com.zalviren.tir.expression.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

/** Reads a field of an object; the step has the field's type. */
public final class FieldAccessStep extends Step implements Targeted, FieldStep {
  private final ClassTypeTerm ownerType;
  private Step target;
  private final String fieldName;

  /** The field's type is looked up in the declaring class. */
  public FieldAccessStep(ClassTypeTerm ownerType, Step target, String fieldName) {
    this(ownerType, TypeTerms.getFieldTypeByName(ownerType, fieldName), target, fieldName);
  }

  public FieldAccessStep(ClassTypeTerm ownerType, TypeDescriptor2 fieldType, Step target,
      String fieldName) {
    super(StepKind.fieldGet, fieldType);
    this.ownerType = ownerType;
    this.target = target;
    this.fieldName = fieldName;
  }

  /** The class declaring the field. */
  public final ClassTypeTerm getOwnerType() {
    return this.ownerType;
  }

  public final ClassTypeTerm getDeclaringClass() {
    return this.ownerType;
  }

  public final String getFieldName() {
    return this.fieldName;
  }

  @Override
  public final Step getTarget() {
    return this.target;
  }

  @Override
  public final void setTarget(Step target) {
    this.target = target;
  }

  @Override
  public final Step getReceiver() {
    return this.target;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final Step[] children() {
    return new Step[] {this.target};
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean localEquals(Object other) {
    return super.localEquals(other)
        && this.ownerType.equals(((FieldAccessStep) other).ownerType)
        && this.fieldName.equals(((FieldAccessStep) other).fieldName);
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.ownerType, this.fieldName);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && checker.match(this.target, ((FieldAccessStep) other).target);
  }

  @Override
  public final int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.target.hashCodeDepth(depth - 1));
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    return result.append(this.target.describe()).append('.').append(this.fieldName).toString();
  }
}
