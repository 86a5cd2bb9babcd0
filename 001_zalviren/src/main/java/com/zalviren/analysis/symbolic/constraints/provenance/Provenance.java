package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.Set;

/**
 * Where a value of the analysed bytecode may come from: a constant, a field read, a parameter, the
 * result of an operation or a call, ... Provenances are kept in sets and used as map keys, so
 * every kind has value equality. A {@link ValueVisitor} sees each kind with its parts.
 */
public interface Provenance {
  <T> T accept(ValueVisitor<T> visitor, int depth);

  /** The values a visitor that builds sets of values makes of this one. */
  @SuppressWarnings("unchecked")
  default Set<Provenance> evaluate(ValueVisitor<?> visitor, int depth) {
    return (Set<Provenance>) accept(visitor, depth);
  }

  /** The number of parts of this value: 1, plus the costs of the values it is made of. */
  default int computeCost(ValueStats stats, int depth) {
    return 1;
  }
}
