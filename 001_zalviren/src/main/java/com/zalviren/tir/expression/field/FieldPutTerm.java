package com.zalviren.tir.expression.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

/** Writes the value of a step into a field of an object; the step has no value. */
public final class FieldPutTerm extends Step implements Targeted, FieldStep {
  private final TypeDescriptor2 ownerType;
  private Step target;
  private final String fieldName;
  private Step value;

  public FieldPutTerm(TypeDescriptor2 ownerType, Step target, String fieldName, Step value) {
    super(StepKind.fieldPut, TypeTerms.voidType);
    this.ownerType = ownerType;
    this.target = target;
    this.fieldName = fieldName;
    this.value = value;
  }

  /** The class declaring the field. */
  public final TypeDescriptor2 getOwnerType() {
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
    return new Step[] {this.target, this.value};
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean localEquals(Object other) {
    return super.localEquals(other)
        && this.ownerType.equals(((FieldPutTerm) other).ownerType)
        && this.fieldName.equals(((FieldPutTerm) other).fieldName);
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.ownerType, this.fieldName);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && checker.match(this.target, ((FieldPutTerm) other).target)
        && checker.match(this.value, ((FieldPutTerm) other).value);
  }

  @Override
  public final int hashCodeDepth(int depth) {
    if (depth == 0) {
      return super.hashCodeDepth(depth);
    }
    return Objects.hash(super.hashCodeDepth(depth), this.target.hashCodeDepth(depth - 1),
        this.value.hashCodeDepth(depth - 1));
  }

  @Override
  public final String toString() {
    return this.target.describe() + "." + this.fieldName + " = " + this.value.describe();
  }
}
