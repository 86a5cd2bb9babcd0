/*
 * Counts how often each item is added and gives each distinct item a position from a running
 * counter the first time it is seen. A ClassUnderTest advances the counter by its method count;
 * any other item advances it by one.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.ClassUnderTest;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportStatistics<T> {

  private int position = 0;
  private final Map<T, Integer> seenPositions = new LinkedHashMap<>();
  private final Map<T, Integer> testsPer = new LinkedHashMap<>();

  public ReportStatistics() {
    new LinkedHashMap<>();
  }

  public final void add(T instance) {
    testsPer.merge(instance, 1, Integer::sum);
    // Only the first add of an item records its position and advances the counter. Adding class A
    // with 3 methods and then item B gives A position 0 and B position 3; adding A again only
    // raises its count to 2.
    if (!seenPositions.containsKey(instance)) {
      seenPositions.put(instance, position);
      if (instance instanceof ClassUnderTest) {
        position += ((ClassUnderTest) instance).getMethods().size();
      } else {
        ++position;
      }
    }
  }

  public Map<T, Integer> getTestsPer() {
    return testsPer;
  }

  public int getSeenPosition(T instance) {
    // Items never added report -1.
    return seenPositions.getOrDefault(instance, -1);
  }
}
