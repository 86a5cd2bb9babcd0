package com.zalviren.analysis.symbolic.constraints.provenance;

/**
 * Stands for a value of unknown origin, e.g. a map value seen without its key.
 */
public final class NoValue implements Provenance {

  public static final NoValue INSTANCE = new NoValue();

  private NoValue() {
  }

  @Override
  public String toString() {
    return "(no value)";
  }

  @Override
  public <T> T accept(ValueVisitor<T> visitor, int depth) {
    return visitor.visitNoValue(depth);
  }
}
