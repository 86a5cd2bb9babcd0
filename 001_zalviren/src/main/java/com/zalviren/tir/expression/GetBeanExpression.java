/*
 * A leaf node for fetching a bean of a given type, optionally by name. The optional name takes
 * part in localEquals and localHashCode, so two nodes of the same type are unequal when their
 * names differ or only one of them has a name. toString prints the name only when it is set.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Objects;

import javax.annotation.Nullable;

/** Represents getting a bean of a given type. */
public final class GetBeanExpression extends Step {
  /**
   * The name of the bean we are trying to get, or null.
   */
  @Nullable private final String beanName;

  public GetBeanExpression(TypeDescriptor2 type, @Nullable String beanName) {
    super(StepKind.getBean, type);
    this.beanName = beanName;
  }

  @Nullable
  public final String getBeanName() {
    return this.beanName;
  }

  @Override
  public final boolean localEquals(Object other) {
    // Objects.equals treats two null names as equal, so two unnamed lookups compare equal when the
    // superclass check passes.
    return super.localEquals(other)
        && Objects.equals(this.beanName, ((GetBeanExpression) other).beanName);
  }

  @Override
  public final int localHashCode() {
    return Objects.hash(super.localHashCode(), this.beanName);
  }

  @Override
  public final Step[] children() {
    return new Step[0];
  }

  @Override
  public final <T> T accept(TirVisitor<T> v) {
    return v.visit(this);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    appendPrefix(result);
    result.append("GetBean(type=").append(this.type);
    if (this.beanName != null) {
      result.append(", beanName='").append(this.beanName).append('\'');
    }
    return result.append(')').toString();
  }
}
