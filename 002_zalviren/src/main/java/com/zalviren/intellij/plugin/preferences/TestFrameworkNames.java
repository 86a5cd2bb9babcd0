/*
 * Keeps a fixed two-way mapping between test framework types and their display labels. LABELS
 * keeps insertion order, and FRAMEWORKS_BY_LABEL is built as its inverse in the static block. Both
 * lookups accept any Object and return null when there is no match; for example, "JUnit 5" gives
 * JUNIT5 and JUNIT4 gives "JUnit 4".
 */
package com.zalviren.intellij.plugin.preferences;

import com.zalviren.cover.commons.stream.CollectorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TestFrameworkNames {

  private static final Map<TestFrameworkType, String> LABELS;

  private static final Map<String, TestFrameworkType> FRAMEWORKS_BY_LABEL;

  static {
    final Map<TestFrameworkType, String> m = new LinkedHashMap<>();

    m.put(TestFrameworkType.JUNIT4, "JUnit 4");
    m.put(TestFrameworkType.JUNIT5, "JUnit 5");
    m.put(TestFrameworkType.AUTO, "Auto-Detect");
    LABELS = Collections.unmodifiableMap(m);

    // Each label is distinct, so inverting the map loses no entry.
    FRAMEWORKS_BY_LABEL =
        Collections.unmodifiableMap(
            LABELS.entrySet().stream()
                .collect(
                    CollectorUtils.toMap(Map.Entry::getValue, Map.Entry::getKey)));
  }

  public static List<String> getFrameworkLabels() {
    // Returns a fresh list, so callers may change it without affecting the map.
    return new ArrayList<>(FRAMEWORKS_BY_LABEL.keySet());
  }

  public static TestFrameworkType frameworkForLabel(final Object label) {
    return FRAMEWORKS_BY_LABEL.get(label);
  }

  public static String labelForFramework(final Object framework) {
    return LABELS.get(framework);
  }
}
