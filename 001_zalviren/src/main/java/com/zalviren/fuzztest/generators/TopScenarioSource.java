/*
 * Merges the ranked values of all registered providers, highest first, drops entries whose value
 * hash has already been seen and returns at most limit of them.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings({
  "UseOfClone",
  "UseOfConcreteClass"
})
public class TopScenarioSource implements ValueProvider {

  // Maximum number of values returned per provide call; with a limit of 3 and five distinct merged
  // values, only the first three in descending order are kept.
  private final int limit;
  private List<ValueProvider> sources;

  public TopScenarioSource(int maxResults) {
    this.limit = maxResults;
    this.sources = new ArrayList<>();
  }

  public final void add(ValueProvider s) {
    sources.add(s);
  }

  @Override
  public final List<RankedValue> provide(TypeDescriptor2 fieldType, FieldValueSpec spec) {
    return sources.stream()
        .flatMap(p -> p.provide(fieldType, spec).stream())
        .sorted(Comparator.reverseOrder())
        .filter(ExecutionSummary.distinctBy(rc -> rc.value.hashCode()))
        .limit(this.limit)
        .collect(Collectors.toList());
  }

}
