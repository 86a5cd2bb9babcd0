package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.Arrays;
import java.util.Objects;

/**
 * The outcome of an instanceof test of a value against a type descriptor.
 */
public final class InstanceOfProvenance implements Provenance {
  public final Provenance value;
  public final String typeDescriptor;

  public InstanceOfProvenance(Provenance value, String typeDescriptor) {
    this.value = Objects.requireNonNull(value);
    this.typeDescriptor = Objects.requireNonNull(typeDescriptor);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InstanceOfProvenance that = (InstanceOfProvenance) o;
    return value.equals(that.value) && typeDescriptor.equals(that.typeDescriptor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, typeDescriptor);
  }

  @Override
  public String toString() {
    return value + " instanceof " + typeDescriptor;
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitInstanceOfValue(value, typeDescriptor, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(Arrays.asList(value), depth);
  }
}
