/*
 * Merges the providers from all sources, orders them from highest to lowest by their natural order
 * and removes duplicates, keeping the first occurrence in that order.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Environment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class DistinctScenarioSource implements ScopedProvider {

  private List<ScopedProvider> sources;

  public DistinctScenarioSource() {
    sources = new ArrayList<>();
  }

  public final void add(ScopedProvider s) {
    sources.add(s);
  }

  @Override
  public final List<RankedProvider> provide(Step invoke, Environment env,
      SizedSpec spec) {
    // Each call asks every source again; nothing is cached between calls.
    return this.sources.stream()
        .flatMap(p -> p.provide(invoke, env, spec).stream())
        .sorted(Comparator.reverseOrder())
        .distinct()
        .collect(Collectors.toList());
  }
}
