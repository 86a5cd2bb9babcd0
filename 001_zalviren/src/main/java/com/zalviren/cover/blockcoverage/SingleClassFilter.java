/*
 * Matches only the exact Class object given at construction. It compares by identity, so a
 * same-named class from another loader does not match.
 */
package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.agent.coverage.RecordingFilter;

public final class SingleClassFilter implements RecordingFilter {
  private final Class<?> targetClass;

  public SingleClassFilter(final Class<?> clazz) {
    targetClass = clazz;
  }

  @Override
  public final boolean matches(final Class<?> clazz) {
    return clazz == targetClass;
  }
}
