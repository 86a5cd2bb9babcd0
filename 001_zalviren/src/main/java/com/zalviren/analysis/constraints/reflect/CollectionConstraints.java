/*
 * Describes a collection through per-index element constraints. generate resolves each constrained
 * index into candidate nodes and fills unconstrained indexes up to the highest one with an
 * any-non-null placeholder. It then streams combinations within the budget and wraps each
 * combination in a CollectionNode. The same set object is returned for repeated lookups of an
 * index, so callers can keep adding to it.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.CollectionNode;
import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.tree.visitor.AnyValueNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class CollectionConstraints implements ConstraintSource {

  /**
   * Insertion order drives describe; generation walks indexes numerically instead.
   */
  private final Map<Integer, ConstraintSet> constraintsByIndex = new LinkedHashMap<>();

  public final ConstraintSet constraintAt(Integer index) {
    return constraintsByIndex.computeIfAbsent(index, i -> new ConstraintSet());
  }

  public final ConstraintSet addNewIndex() {
    int nextIndex = 0;
    if (!constraintsByIndex.isEmpty()) {
      // The next index is the highest key plus one, not the entry count: keys {0,3} give 4.
      nextIndex = constraintsByIndex.keySet().stream().max(Integer::compareTo).orElse(-1) + 1;
    }
    return constraintAt(nextIndex);
  }

  @Override
  public final List<Node2> generate(Budget budget,
      ClassLoader classLoader, @Nullable InstanceConstraints parentConstraints) {
    // One budget unit is charged for each constrained index before any resolution happens.
    budget.consume(constraintsByIndex.size());
    // Starting at 0 means an empty map still yields one slot, so it produces a single one-element
    // collection holding an any-non-null placeholder.
    int max = 0;
    Map<Integer, List<Node2>> elementsByIndex = new LinkedHashMap<>();
    for (Map.Entry<Integer, ConstraintSet> constraint : constraintsByIndex.entrySet()) {
      max = Integer.max(max, constraint.getKey());
      elementsByIndex.put(constraint.getKey(),
          ConstraintSet.resolveValues(constraint.getValue(), budget, classLoader));
    }
    List<List<Node2>> values = new ArrayList<>();
    // For example, keys {0,2} with 2 and 3 candidates give lists of sizes 2, 1 and 3. That is 6
    // collections, each of length 3. Negative keys are never reached by this loop.
    for (int i = 0; i <= max; i++) {
      List<Node2> elements = elementsByIndex.get(i);
      if (elements != null) {
        values.add(elements);
      } else {
        values.add(Collections.singletonList(AnyValueNode.anyNonNull()));
      }
    }
    return ConstraintSet.streamCombinations(values, budget)
        .map(CollectionNode::new)
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    List<String> result;
    (result = new ArrayList<>()).add("Collection containing:");
    constraintsByIndex.forEach(
        (index, constraint) ->
        {
          result.add("  at index " + index);
          constraint.describe()
              .stream()
              .map(s -> "    " + s)
              .forEach(result::add);
        }
    );
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CollectionConstraints that = (CollectionConstraints) o;
    // Map equality ignores insertion order, so the same indexes added in a different order compare
    // equal.
    return Objects.equals(constraintsByIndex, that.constraintsByIndex);
  }

  @Override
  public int hashCode() {
    return Objects.hash(constraintsByIndex);
  }
}
