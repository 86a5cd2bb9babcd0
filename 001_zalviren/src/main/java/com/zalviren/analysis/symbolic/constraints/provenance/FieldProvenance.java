package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.cover.commons.reflect.FieldReference;

import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A value read from a field: from the given instance, or from a static field when the instance
 * is null.
 */
public final class FieldProvenance implements Provenance {

  @Nullable public final Provenance instance;

  public final FieldReference field;

  public FieldProvenance(@Nullable Provenance instance, FieldReference field) {
    this.instance = instance;
    this.field = field;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FieldProvenance that = (FieldProvenance) o;
    return Objects.equals(instance, that.instance) && field.equals(that.field);
  }

  @Override
  public int hashCode() {
    return Objects.hash(instance, field);
  }

  @Override
  public String toString() {
    // A static field prints as its reference alone, e.g. "Owner.NAME"; else "instance.NAME".
    return instance == null ? String.valueOf(field) : instance + "." + field.getFieldName();
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitFieldRead(instance, field, depth);
  }

  @Override
  public int computeCost(ValueStats stats, int depth) {
    return instance == null
        ? 1
        : stats.compositeCost(Collections.singletonList(instance), depth);
  }
}
