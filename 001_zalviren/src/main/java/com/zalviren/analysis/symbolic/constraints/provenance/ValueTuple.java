package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One combination of values, e.g. of the arguments of a call.
 */
public final class ValueTuple implements Provenance {
  public final List<Provenance> values;

  public ValueTuple(List<? extends Provenance> values) {
    this.values = Collections.unmodifiableList(new ArrayList<>(values));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ValueTuple that = (ValueTuple) o;
    return values.equals(that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(values);
  }

  @Override
  public String toString() {
    return values.stream().map(Object::toString).collect(Collectors.joining(", ", "<", ">"));
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitArguments(values, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return stats.compositeCost(values, depth);
  }
}
