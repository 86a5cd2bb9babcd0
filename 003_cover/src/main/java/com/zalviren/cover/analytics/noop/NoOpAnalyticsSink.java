/*
 * Analytics sink that discards every count and does nothing on close. Its private constructor
 * leaves INSTANCE as the only instance.
 */
package com.zalviren.cover.analytics.noop;

import com.zalviren.combiner.events.QualifiedNames;
import com.zalviren.cover.analytics.api.AnalyticsSink;

public final class NoOpAnalyticsSink implements AnalyticsSink {

  public static final AnalyticsSink INSTANCE = new NoOpAnalyticsSink();

  private NoOpAnalyticsSink() {}

  @Override
  public final void record(QualifiedNames counts) {}

  @Override
  public final void close() {}
}
