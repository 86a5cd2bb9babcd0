/*
 * Pairs a type descriptor value with a rank and its provider. Ordering uses rank alone, and the
 * provider appears only in toString.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

public final class RankedValue implements Comparable<RankedValue> {

  public final TypeDescriptor2 value;
  public final int rank;
  private final ValueProvider provider;

  public RankedValue(TypeDescriptor2 value, int rank, ValueProvider provider) {
    this.value = value;
    this.rank = rank;
    this.provider = provider;
  }

  @Override
  public String toString() {
    return value + " provided by " + provider.getClass().getSimpleName();
  }

  @Override
  public int compareTo(RankedValue o) {
    return Integer.compare(this.rank, o.rank);
  }

}
