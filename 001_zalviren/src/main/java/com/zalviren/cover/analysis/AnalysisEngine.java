package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.AnnotationFinder;

/**
 * Abstraction of analysis engine that is used to process units of generation and return analysis
 * result to be used for making decisions how to proceed
 */
public interface AnalysisEngine extends AutoCloseable {
  /**
   * Helper for fluent style initialization of an analysis engine. Provides API to configure
   * AnalysisEngineFactory with its dependencies.
   *
   * @param settings AnnotationFinder used for engine factory initialization.
   * @return AnalysisEngineFactory instance to configure
   */
  static AnalysisEngineFactory create(AnnotationFinder settings) {
    // Each call returns a new factory. A non-null override value in the settings must name a
    // DummyBehavior, or the factory constructor throws IllegalArgumentException from valueOf.
    return new AnalysisEngineFactory(settings);
  }

  /**
   * Fluent initialization of an analysis engine from a configuration and a module name.
   *
   * @param configuration the configuration of the engine
   * @param module the module name
   * @return AnalysisEngineFactory instance to configure
   */
  static AnalysisEngineFactory create(Configuration configuration, String module) {
    return new AnalysisEngineFactory(configuration, module);
  }

  /**
   * Generate new analysis based on passed method under test.
   *
   * @param methodsUnderTest parameter used by analysis to generate result
   * @return generated results iterator
   */
  ResultSpliterator analyze(MethodsUnderTest methodsUnderTest);

  /** Close current engine and release its resources. */
  @Override
  void close();
}
