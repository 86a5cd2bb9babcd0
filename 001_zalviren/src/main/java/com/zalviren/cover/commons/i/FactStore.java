/*
 * Holds the results of facts for one run, keyed by Fact in insertion order, so iteration yields
 * facts in the order they were set. Writes go through package-private put, which asserts each fact
 * is set once, and the query helpers test for values or errors across several facts.
 */
package com.zalviren.cover.commons.i;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class FactStore implements Cloneable, Iterable<Fact<?>> {
  private final Map<Fact<?>, FactResult<?>> facts = new LinkedHashMap<>();

  final FactResult<?> get(Fact<?> fact) {
    return facts.get(fact);
  }

  final void put(Fact<?> fact, FactResult<?> value) {
    // You should never be able to set the same fact twice.
    // The engine will ensure this by running rules in an order where only one of them advancing
    // can provide a fact.
    assert !facts.containsKey(fact) : "Attempt to set fact " + fact + " multiple times";

    // With assertions disabled, a second put replaces the earlier result.
    facts.put(fact, value);
  }

  public final boolean allHaveValues(Fact<?>... facts) {
    // With no arguments allMatch returns true, while anyHaveValue below returns false.
    return Stream.of(facts)
        .allMatch(
            fact -> {
              FactResult<?> result = this.facts.get(fact);
              return result != null && result.getValue().isPresent();
            });
  }

  public final boolean anyHaveValue(Fact<?>... facts) {
    return Stream.of(facts)
        .anyMatch(
            fact -> {
              FactResult<?> result = this.facts.get(fact);
              return result != null && result.getValue().isPresent();
            });
  }

  public final boolean allHaveErrors(Fact<?>... facts) {
    return Stream.of(facts)
        .allMatch(
            fact -> {
              FactResult<?> result = this.facts.get(fact);
              return result != null && result.getError().isPresent();
            });
  }

  @Override
  public Iterator<Fact<?>> iterator() {
    return facts.keySet().iterator();
  }

  @Override
  public Object clone() {
    // A shallow copy: the new map shares the Fact and FactResult instances, but later puts to
    // either store don't affect the other.
    FactStore clone = new FactStore();
    clone.facts.putAll(facts);
    return clone;
  }
}
