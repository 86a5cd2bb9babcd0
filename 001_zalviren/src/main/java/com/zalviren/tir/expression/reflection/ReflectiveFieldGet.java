package com.zalviren.tir.expression.reflection;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.Targeted;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TirUtils;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Reads a field, possibly private, through reflection; the step has the field's type. The target is
 * null for a static field.
 */
public final class ReflectiveFieldGet extends Step implements Targeted {
  private final TypeDescriptor2 declaringClass;
  @Nullable private Step target;
  private final String fieldName;

  public ReflectiveFieldGet(TypeDescriptor2 declaringClass, @Nullable Step target,
      String fieldName) {
    super(StepKind.reflectiveFieldGet,
        TypeTerms.getFieldTypeByName((ClassTypeTerm) declaringClass, fieldName));
    this.declaringClass = declaringClass;
    this.target = target;
    this.fieldName = fieldName;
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

  @Override
  public final Step[] children() {
    return this.target == null ? new Step[0] : new Step[] {this.target};
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean localEquals(Object other) {
    return super.localEquals(other)
        && this.declaringClass.equals(((ReflectiveFieldGet) other).declaringClass)
        && this.fieldName.equals(((ReflectiveFieldGet) other).fieldName);
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.declaringClass, this.fieldName);
  }

  @Override
  public final boolean matches(Object other, EqualityChecker checker) {
    return super.matches(other, checker)
        && TirUtils.equalOrBothNull(this.target, ((ReflectiveFieldGet) other).target, checker);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append("getField(").append(this.target == null ? "null" : this.target.describe());
    return result.append(", \"").append(this.fieldName).append("\")").toString();
  }
}
