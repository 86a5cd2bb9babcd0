package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A value pushed as a constant by the bytecode (an int, a string, null, a class literal as an
 * ASM Type, ...).
 */
public final class ConstantExpression implements Provenance {

  @Nullable public final Object value;

  public ConstantExpression(@Nullable Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.equals(value, ((ConstantExpression) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitConstant(value, depth);
  }
}
