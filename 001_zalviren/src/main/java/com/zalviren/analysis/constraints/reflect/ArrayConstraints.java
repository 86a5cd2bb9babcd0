/*
 * Collects constraints on an array argument and turns them into candidate arrays. Callers fill two
 * stores: summaryAt returns a shared, mutable ConstraintSet for each explicit index, and summaryOf
 * records element values seen without an index. generate lays these out by position and resolves
 * each slot to candidate nodes under the budget. It then emits one SequenceNode per combination,
 * while describe renders the same stores as indented text.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.tree.visitor.SequenceNode;
import com.zalviren.cover.commons.system.Budget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

public class ArrayConstraints implements ConstraintSource {
  /**
   * Keyed by element index, in insertion order; generate reads the keys to size the array.
   */
  private final Map<Integer, ConstraintSet> indexSummaries = new LinkedHashMap<>();
  /**
   * Element values seen without a known position; generate uses them to fill index gaps and then
   * appends the rest.
   */
  private final Set<ConstraintSet> valueSummaries = new LinkedHashSet<>();

  public final ConstraintSet summaryAt(int index) {
    // computeIfAbsent returns the same set on repeated calls, so constraints added by callers
    // accumulate in place.
    return indexSummaries.computeIfAbsent(index, i -> new ConstraintSet());
  }

  public final ConstraintSet summaryOf(Provenance value) {
    // Only constant expressions and field reads are stored; any other provenance yields a fresh
    // set that is returned but never reaches generate.
    ConstraintSet constraint = new ConstraintSet();
    if (value instanceof ConstantExpression) {
      Object o = ((ConstantExpression) value).value;
      constraint.addObjectConstraint(o);
      valueSummaries.add(constraint);
    }
    if (value instanceof FieldProvenance) {
      // A field read is recorded as the provenance object itself, whereas a constant contributes
      // its unwrapped value.
      constraint.addObjectConstraint(value);
      valueSummaries.add(constraint);
    }
    return constraint;
  }

  @Override
  public final List<Node2> generate(
      Budget budget, ClassLoader loader,
      @Nullable InstanceConstraints instanceConstraints) {
    // Array length is one past the highest requested index, or 0 with no index summaries; keys {0,
    // 2} give 3.
    final int maxIndexRequested = indexSummaries.keySet()
        .stream().mapToInt(i -> i).map(i -> i + 1).max().orElse(0);
    budget.consume(maxIndexRequested);
    // One iterator is shared by the index mapping and the loop below, so values used for gaps are
    // not appended again. Slots without an index summary take the next unindexed value, or null
    // once values run out; with keys {0, 2} and three values, slot 1 takes the first value.
    final Iterator<ConstraintSet> specificValues = valueSummaries.iterator();
    // Add constraints for the indices
    final List<List<Node2>> allChoices = IntStream.range(0, maxIndexRequested)
        .mapToObj(i ->
            ConstraintSet.resolveValues(
            indexSummaries.get(i) != null ? indexSummaries.get(i)
                : specificValues.hasNext() ? specificValues.next() : null,
                budget, loader)
        ).collect(Collectors.toList());
    // Add the remaining specific values, which have no index
    while (specificValues.hasNext()) {
      allChoices.add(ConstraintSet.resolveValues(specificValues.next(), budget, loader));
    }
    // Leftover values lengthen the array: in that example two values remain, allChoices has 5
    // entries, and the budget is charged 3 up front plus 2 here.
    if (allChoices.size() > maxIndexRequested) {
      budget.consume(allChoices.size() - maxIndexRequested);
    }
    return ConstraintSet.streamCombinations(allChoices, budget)
        .map(SequenceNode::new)
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    List<String> lines = new ArrayList<>();
    indexSummaries.forEach(
        (index, summary) -> {
          lines.add("  at index " + index + ":");
          summary.describe().stream().map(line -> "    " + line).forEach(lines::add);
        });
    valueSummaries.forEach(
        (summary) -> {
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
    ArrayConstraints that = (ArrayConstraints) o;
    return Objects.equals(indexSummaries, that.indexSummaries)
        && Objects.equals(valueSummaries, that.valueSummaries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(indexSummaries, valueSummaries);
  }
}
