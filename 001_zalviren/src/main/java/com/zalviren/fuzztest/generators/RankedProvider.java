/*
 * Holds a produced block result, its rank and the provider that made it. Equality and hash code
 * look only at the result's steps, so entries that build the same steps are equal whatever their
 * rank or provider. Ordering uses rank alone.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.tir.BlockResult;

public final class RankedProvider implements Comparable<RankedProvider> {

  public final BlockResult value;
  public final int rank;
  public final ScopedProvider provider;

  public RankedProvider(BlockResult value, int rank, ScopedProvider provider) {
    this.value = value;
    this.rank = rank;
    this.provider = provider;
  }

  @Override
  public int hashCode() {
    return value.stepsHash();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }
    final RankedProvider other = (RankedProvider) o;
    return value.hasSameSteps(other.value);
  }

  @Override
  public String toString() {
    return value + " provided by " + provider.getClass().getSimpleName();
  }

  @Override
  public int compareTo(RankedProvider o) {
    return Integer.compare(this.rank, o.rank);
  }

}
