package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.Objects;

/**
 * The value of a parameter of the analysed method, by position (the receiver of an instance
 * method is position 0).
 */
public final class ParamProvenance implements Provenance {
  public final int index;

  public ParamProvenance(int index) {
    this.index = index;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ParamProvenance that = (ParamProvenance) o;
    return index == that.index;
  }

  @Override
  public int hashCode() {
    return Objects.hash(index);
  }

  @Override
  public String toString() {
    return "P" + index;
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitParam(index, depth);
  }
}
