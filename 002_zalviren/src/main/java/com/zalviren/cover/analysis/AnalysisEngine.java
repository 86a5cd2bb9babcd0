package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.ris.trace.print.ReportSettings;

/**
 * An entry point for obtaining test scenarios for method or class under test.
 *
 * @see AnalysisResultSpliterator
 * @see AnalysisResult
 */
public interface AnalysisEngine extends AutoCloseable {
  /**
   * Results come through a spliterator that the caller must close.
   */
  AnalysisResultSpliterator analyze(AnalysisRequest request);

  /**
   * Both overloads return an unbuilt builder. Nothing starts until build().
   */
  static AnalysisEngineBuilder create(
      Configuration configuration, String module) {
    return new AnalysisEngineBuilder(configuration, module);
  }

  static AnalysisEngineBuilder create(ReportSettings settings) {
    return new AnalysisEngineBuilder(settings);
  }

  /**
   * Narrowed to throw no checked exception, so try-with-resources needs no catch.
   */
  @Override
  void close();
}
