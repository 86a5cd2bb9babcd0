package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.Arrays;
import java.util.Objects;

/**
 * An element read from an array at an index.
 */
public final class ArrayLoadValue implements Provenance {
  public final Provenance array;
  public final Provenance index;

  public ArrayLoadValue(Provenance array, Provenance index) {
    this.array = Objects.requireNonNull(array);
    this.index = Objects.requireNonNull(index);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ArrayLoadValue that = (ArrayLoadValue) o;
    return array.equals(that.array) && index.equals(that.index);
  }

  @Override
  public int hashCode() {
    return Objects.hash(array, index);
  }

  @Override
  public String toString() {
    return array + "[" + index + "]";
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitArrayLoad(array, index, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(Arrays.asList(array, index), depth);
  }
}
