package com.zalviren.analysis.symbolic.constraints.provenance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The costs of values, as the number of parts in each (a value and every value it is made of),
 * remembered so that a shared part is counted once per value generator.
 */
public final class ValueStats {
  private final Map<Provenance, Integer> costs = new HashMap<>();

  /** The summed cost of the values, saturating at Integer.MAX_VALUE. */
  public int cost(List<? extends Provenance> values, int depth) {
    long total = 0;
    for (Provenance value : values) {
      Integer known = costs.get(value);
      if (known == null) {
        known = value.computeCost(this, depth);
        costs.put(value, known);
      }
      total += known;
    }
    return (int) Math.min(total, Integer.MAX_VALUE);
  }

  /** The cost of a value made of these parts: one for itself and the parts' summed cost, saturating. */
  public int compositeCost(List<? extends Provenance> parts, int depth) {
    return (int) Math.min(1L + cost(parts, depth), Integer.MAX_VALUE);
  }
}
