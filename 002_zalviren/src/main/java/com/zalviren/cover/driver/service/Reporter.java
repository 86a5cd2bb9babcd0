/*
 * Holds an optional GuardedEventSink that is closed with the reporter, and offers static helpers
 * that reduce class names to simple names and summarize classes grouped by file.
 */
package com.zalviren.cover.driver.service;

import com.zalviren.cover.analytics.guard.GuardedEventSink;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.LogSupport;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class Reporter implements Closeable {
  private static final Logger LOG = LogSupport.getLogger(Reporter.class);
  private GuardedEventSink delegate;

  private static String toDisplayName(String sut) {
    return ClassNames.getSimpleName(sut);
  }

  /**
   * Uses the group's first name and, for larger groups, the count of the others and the file: key
   * "A.java" with [x, y, z] gives "x and other 2 from A.java"; an empty list throws from get(0).
   */
  private static String summarizeGroup(Map.Entry<String, List<String>> sutsGroupedByFile) {
    String fileName = sutsGroupedByFile.getKey();
    List<String> suts = sutsGroupedByFile.getValue();
    int group = suts.size();
    String partials =
        group > 1 ? String.format(" and other %d from %s", group - 1, fileName) : "";
    return suts.get(0) + partials;
  }

  @Override
  public final void close() {
    // The delegate may be null, and then closing does nothing.
    if (this.delegate != null) {
      this.delegate.close();
    }
  }
}
