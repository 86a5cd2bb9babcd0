/*
 * Holds one Outcome per Fact, and iteration follows insertion order. Fact reads entries through
 * the package-private get and casts them to its own type.
 */
package com.zalviren.cover.commons.facts;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Facts implements Cloneable, Iterable<Fact<?>> {
  private final Map<Fact<?>, Outcome<?>> facts = new LinkedHashMap<>();

  final Outcome<?> get(Fact<?> key) {
    return facts.get(key);
  }

  /**
   * Every query must be recorded with a value. An empty query list gives true.
   */
  public final boolean hasValue(Fact<?>... queries) {
    return Stream.of(queries)
            .allMatch(
                query -> {
                  Outcome<?> outcome;
                  return (outcome = facts.get(query)) != null && outcome.getValue().isPresent();
                });
  }

  /**
   * Same check as hasValue, but for recorded errors.
   */
  public final boolean hasError(Fact<?>... queries) {
    return Stream.of(queries)
            .allMatch(
                query -> {
                  Outcome<?> outcome;
                  return (outcome = facts.get(query)) != null && outcome.getError().isPresent();
                });
  }

  @Override
  public Iterator<Fact<?>> iterator() {
    return this.facts.keySet().iterator();
  }

  /**
   * Clone the collected facts.
   */
  @Override
  public Object clone() {
    // Shallow copy: the copy gets its own map, so later additions to either map stay separate, but
    // both maps share the same Outcome objects.
    Facts copy = new Facts();
    copy.facts.putAll(this.facts);
    return copy;
  }
}
