/*
 * Builds candidate objects from constraints on individual fields. summaryFor gives one shared,
 * mutable ConstraintSet per field reference. generate groups the fields by declaring class and
 * resolves candidates for each field. For each combination it then emits one NamedMapNode per
 * class, mapping field name to the chosen value.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.NamedMapNode;
import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.Budget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

public class FieldConstraints implements ConstraintSource {

  private final Map<FieldReference, ConstraintSet> fieldSummaries = new LinkedHashMap<>();

  public final ConstraintSet summaryFor(FieldReference field) {
    // Repeated calls for the same field return the same set, so added constraints accumulate.
    return fieldSummaries.computeIfAbsent(field, x -> new ConstraintSet());
  }

  @Override
  public final List<Node2> generate(
      Budget budget, ClassLoader loader,
      @Nullable InstanceConstraints instanceConstraints) {
    return fieldSummaries
        .entrySet()
        .stream()
        .collect(
            Collectors.groupingBy(field -> field.getKey().getClassName()))
        .entrySet()
        .stream()
        .map(
            entry -> {
              String className = entry.getKey();
              // All fields of the same class
              List<Map.Entry<FieldReference, ConstraintSet>> summaries = entry.getValue();
              List<String> names = new ArrayList<>();
              // Parallel to names: entry i holds the candidate nodes for field i.
              List<List<Node2>> combinations = new ArrayList<>();
              // Now get all possible value candidates
              summaries.forEach(
                  e -> {
                    names.add(e.getKey().getFieldName());
                    combinations.add(ConstraintSet.resolveValues(e.getValue(), budget, loader));
                  });
              // Example: fields x with 2 candidates and y with 3 give 6 combinations, each
              // becoming a map {x, y}; toMap throws if two entries of one class share a field
              // name.
              List<Node2> objectCandidates =
                  ConstraintSet.streamCombinations(combinations, budget)
                      .map(
                          list ->
                              IntStream.range(0, names.size())
                                  .boxed()
                                  .collect(Collectors.toMap(names::get, list::get)))
                      .map(map -> new NamedMapNode(className, map))
                      .collect(Collectors.toList());
              return objectCandidates;
            })
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    List<String> lines = new ArrayList<>();
    lines.add("Object with fields satisfying:");
    fieldSummaries.forEach(
        (fieldReference, constraintSet) -> {
          // describe lists fields in insertion order without grouping them by class.
          lines.add("  " + fieldReference.getFieldName() + ":");
          constraintSet
              .describe()
              .stream()
              .map(line -> "    " + line)
              .forEach(lines::add);
        });

    return lines;
  }
}
