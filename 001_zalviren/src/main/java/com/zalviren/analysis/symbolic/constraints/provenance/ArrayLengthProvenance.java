package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.Arrays;
import java.util.Objects;

/**
 * The length of an array.
 */
public final class ArrayLengthProvenance implements Provenance {
  public final Provenance array;

  public ArrayLengthProvenance(Provenance array) {
    this.array = Objects.requireNonNull(array);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ArrayLengthProvenance that = (ArrayLengthProvenance) o;
    return array.equals(that.array);
  }

  @Override
  public int hashCode() {
    return Objects.hash(array);
  }

  @Override
  public String toString() {
    return array + ".length";
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitArrayLength(array, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(Arrays.asList(array), depth);
  }
}
