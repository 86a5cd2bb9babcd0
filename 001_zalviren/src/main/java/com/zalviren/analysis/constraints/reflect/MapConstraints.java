/*
 * Collects constraints on a map argument and generates candidate maps. Three stores feed generate:
 * per-key constraints on the value under that key, keys known to be present with no value
 * constraint, and values seen without a key. Each entry becomes one position in a list of keys and
 * a parallel list of candidate values. Every combination of candidates becomes a PairListNode over
 * the same key list.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.PairListNode;
import com.zalviren.tree.visitor.Node2;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.NoValue;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.cover.commons.system.Budget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class MapConstraints implements ConstraintSource {
  /**
   * Keys must be constant expressions or field reads; generate asserts this.
   */
  private final Map<Provenance, ConstraintSet> keySummaries = new LinkedHashMap<>();
  private final Set<Provenance> keyConstants = new LinkedHashSet<>();
  /**
   * Values not tied to any key; generate pairs them with NoValue.INSTANCE.
   */
  private final Set<ConstraintSet> valueSummaries = new LinkedHashSet<>();

  @Nullable
  public final ConstraintSet summaryForKey(Provenance key) {
    if (key instanceof ConstantExpression || key instanceof FieldProvenance) {
      // Other provenance kinds return null, so callers must check before adding constraints.
      return keySummaries.computeIfAbsent(key, i -> new ConstraintSet());
    } else {
      // Ignore any other arbitrary instructions used as keys
      return null;
    }
  }

  public final void addKey(Provenance key) {
    if (key instanceof ConstantExpression || key instanceof FieldProvenance) {
      keyConstants.add(key);
    } else {
      // Ignore any other arbitrary instructions used as keys
    }
  }

  public final void addValue(Provenance provenance) {
    ConstraintSet constraint = new ConstraintSet();
    if (provenance instanceof ConstantExpression) {
      Object o = ((ConstantExpression) provenance).value;
      constraint.addObjectConstraint(o);
      valueSummaries.add(constraint);
    }
    if (provenance instanceof FieldProvenance) {
      // A field read value is stored as the provenance itself and a constant as its unwrapped
      // value; other kinds leave nothing behind.
      constraint.addObjectConstraint(provenance);
      valueSummaries.add(constraint);
    }

  }
  /**
   * Unlike summaryForKey, this method does not filter the key, so callers must pass only constants
   * or field reads for the assertion in generate to hold.
   */
  public final void putConstraint(Provenance key, Provenance value) {
    // Put each key-element pair in a constraint set
    ConstraintSet constraint = keySummaries.computeIfAbsent(key, k -> new ConstraintSet());
    if (value instanceof ConstantExpression) {
      Object o = ((ConstantExpression) value).value;
      constraint.addObjectConstraint(o);
    }
    if (value instanceof FieldProvenance) {
      constraint.addObjectConstraint(value);
    }
  }

  @Override
  public final List<Node2> generate(
      Budget budget, ClassLoader loader,
      @Nullable InstanceConstraints instanceConstraints) {
    assert keySummaries.keySet().stream().allMatch(
        key -> key instanceof ConstantExpression || key instanceof FieldProvenance)
        && keyConstants.stream().allMatch(
        key -> key instanceof ConstantExpression || key instanceof FieldProvenance)
        : "Only constants and static field loads are considered for map key constraints";
    // keys and values stay parallel: each forEach below adds one key and one candidate list
    // together and charges one budget unit per entry.
    List<Provenance> keys = new ArrayList<>();
    List<List<Node2>> values = new ArrayList<>();
    keySummaries.forEach((key, value) -> {
      keys.add(key);
      List<Node2> constraints = ConstraintSet.resolveValues(value, budget, loader);
      budget.consume();
      values.add(constraints);
    });
    keyConstants.forEach(key -> {
      keys.add(key);
      // A present key with no constraint gets the candidates of an empty ConstraintSet; a key
      // added both here and in keySummaries appears twice in keys.
      List<Node2> constraints = ConstraintSet.resolveValues(new ConstraintSet(), budget, loader);
      budget.consume();
      values.add(constraints);
    });
    valueSummaries.forEach(value -> {
      // Value without a key
      keys.add(NoValue.INSTANCE);
      List<Node2> constraints = ConstraintSet.resolveValues(value, budget, loader);
      budget.consume();
      values.add(constraints);
    });
    // Example: one constrained key with 2 candidates plus one keyless value with 3 give keys [key,
    // NoValue.INSTANCE] and 6 combinations, each a PairListNode with one choice per position.
    return ConstraintSet
        .streamCombinations(values, budget)
        .map(list -> new PairListNode(keys, list))
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    List<String> lines = new ArrayList<>();
    lines.add("Maps satisfying:");
    keySummaries.forEach(
        (index, summary) -> {
          lines.add("  at key " + index + ":");
          summary.describe().stream().map(line -> "    " + line).forEach(lines::add);
        });
    keyConstants.forEach(key -> {
      lines.add("  with key " + key);
    });
    valueSummaries.forEach(summary -> {
      lines.add(" with value " + summary);
    });
    return lines;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MapConstraints that = (MapConstraints) o;
    return Objects.equals(keySummaries, that.keySummaries)
        && Objects.equals(keyConstants, that.keyConstants)
        && Objects.equals(valueSummaries, that.valueSummaries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(keySummaries, keyConstants, valueSummaries);
  }
}
