/*
 * Supplies ranked type values for a declared type and field request; provideAll simply calls
 * provide unless overridden.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.List;

/** Where a terminal comes from. */
public interface ValueProvider {
  List<RankedValue> provide(final TypeDescriptor2 declaredType, final FieldValueSpec request);
  default List<RankedValue> provideAll(final TypeDescriptor2 declaredType, final FieldValueSpec request) {
    return provide(declaredType, request);
  }
}
