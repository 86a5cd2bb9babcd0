/*
 * Contract for analytics destinations: record receives event counts, and AutoCloseable lets the
 * caller release the sink.
 */
package com.zalviren.cover.analytics.api;

import com.zalviren.combiner.events.QualifiedNames;

public interface AnalyticsSink extends AutoCloseable {

  void record(QualifiedNames counts);
}
