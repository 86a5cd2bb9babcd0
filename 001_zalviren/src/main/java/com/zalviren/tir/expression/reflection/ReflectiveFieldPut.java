package com.zalviren.tir.expression.reflection;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TirUtils;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Writes the value of a step into a field, possibly private, through reflection; the step has no
 * value. The target is null for a static field.
 */
public final class ReflectiveFieldPut extends Step implements Targeted {
  private final TypeDescriptor2 declaringClass;
  @Nullable private Step target;
  private final String fieldName;
  private Step value;

  public ReflectiveFieldPut(TypeDescriptor2 declaringClass, @Nullable Step target,
      String fieldName, Step value) {
    super(StepKind.reflectiveFieldPut, TypeTerms.voidType);
    this.declaringClass = declaringClass;
    this.target = target;
    this.fieldName = fieldName;
    this.value = value;
  }

  public final TypeDescriptor2 getDeclaringClass() {
    return this.declaringClass;
  }

  public final String getFieldName() {
    return this.fieldName;
  }

  @Override
  @Nullable
  public final Step getTarget() {
    return this.target;
  }

  @Override
  public final void setTarget(@Nullable Step target) {
    this.target = target;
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
    return this.target == null ? new Step[] {this.value} : new Step[] {this.target, this.value};
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean localEquals(Object other) {
    return super.localEquals(other)
        && this.declaringClass.equals(((ReflectiveFieldPut) other).declaringClass)
        && this.fieldName.equals(((ReflectiveFieldPut) other).fieldName);
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.declaringClass, this.fieldName);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && TirUtils.equalOrBothNull(this.target, ((ReflectiveFieldPut) other).target, checker)
        && checker.match(this.value, ((ReflectiveFieldPut) other).value);
  }

  @Override
  public final String toString() {
    return "setField(" + (this.target == null ? "null" : this.target.describe()) + ", \""
        + this.fieldName + "\", " + this.value.describe() + ")";
  }
}
