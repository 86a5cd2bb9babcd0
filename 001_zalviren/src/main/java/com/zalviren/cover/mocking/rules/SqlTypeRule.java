/*
 * Decides mockability for types under java.sql, javax.sql and the Hibernate collection prefix, and
 * for types with such an upper bound.
 */
package com.zalviren.cover.mocking.rules;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Arrays;

public final class SqlTypeRule implements MockabilityRule  {

  private boolean strict;

  public SqlTypeRule(boolean strict) {
    this.strict = strict;
  }

  private boolean isJdbcType(Bound bound) {
    return bound.getInternalName().startsWith("java/sql/") ||
      bound.getInternalName().startsWith("javax/sql/") ||
      bound.getInternalName().startsWith("org/hibernate/collection/");
  }

  @Override
  public final Decision decide(TypeDescriptor2 type) {
    Bound bound = type.toRuntimeType();
    // Unless strict, java.sql Date, Time and Timestamp stop here with MAYBE; in strict mode they
    // fall through to the JDBC check.
    if (!strict &&
      (bound.getInternalName().equals("java/sql/Date") ||
      bound.getInternalName().equals("java/sql/Time") ||
      bound.getInternalName().equals("java/sql/Timestamp")))
    {
      return Decision.MAYBE;
    }
    if (isJdbcType(bound)) {
      // For example, java/sql/Connection gives Decision.of(true) and java/sql/SQLException gives
      // Decision.of(false).
      return Decision.of(!Exception.class.isAssignableFrom(bound.getRawClass()));
    }
    Bound[] bounds = bound.getUpperBounds();
    // With no upper bounds the answer is MAYBE; one JDBC upper bound is enough for YES.
    if (bounds == null) {
      return Decision.MAYBE;
    }
    boolean anyJdbc = Arrays.stream(bounds).anyMatch(this::isJdbcType);
    return anyJdbc ? Decision.YES : Decision.MAYBE;
  }
}
