package com.zalviren.cover.analysis;

import com.zalviren.cover.analysis.dummy.DummyAnalysisEngine;
import com.zalviren.cover.analysis.dummy.FuzzTestAnalyzer;
import com.zalviren.cover.analysis.dummy.RemoteAiAnalyzer;
import com.zalviren.cover.analysis.dummy.ServiceAnalyzer;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.service.analyzer.AnalyzerService;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Factory for building configured {@link AnalysisEngine} instances and retrieving engine related
 * information. Optionally it can configure the {@link
 * com.zalviren.cover.sandbox.execution.UserCodeSecurityManager}.
 */
public class AnalysisEngineFactory {
  private final Configuration configuration;
  private final String module;

  private Optional<AnalyzerService> serviceEngine = Optional.empty();
  @Nullable private Supplier<ClassLoader> classLoaderSupplier;

  @Nullable private String engineName;

  static {
    // Runs once, when the class is initialised; the returned logger is not stored.
    LogSupport.getLogger(AnalysisEngineFactory.class);
  }

  /**
   * Multi-line summary with one "Key: value" per line, followed by the configuration's own
   * toString. engineName prints as "null" when no override is set.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    String lf = System.lineSeparator();

    builder.append("Dummy analysis engine: ").append(engineName).append(lf);
    builder.append("Module: ").append(module).append(lf);

    builder.append("Iterations: ").append(configuration.getFuzzingIterations()).append(lf);
    builder
        .append("StopOnFirstSuccess: ")
        .append(configuration.isEnabled(Feature.STOP_ON_FIRST_SUCCESS))
        .append(lf);
    builder.append("MockingPrefixes: ").append(configuration.getMockPrefixes()).append(lf);
    builder
        .append("MockStaticClassNames: ")
        .append(configuration.getMockStaticClasses())
        .append(lf);
    builder
        .append("MockInputObjects: ")
        .append(configuration.isEnabled(Feature.MOCKING))
        .append(lf);
    builder
        .append("SpringIntegrationTests: ")
        .append(configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS))
        .append(lf);

    builder
        .append("PerMethodSoftTimeout: ")
        .append(configuration.getPerMethodTimeouts().getSoftTimeout())
        .append(lf);
    builder
        .append("PerMethodHardTimeout: ")
        .append(configuration.getPerMethodTimeouts().getHardTimeout())
        .append(lf);
    builder
        .append("SpringStartupTimeout: ")
        .append(configuration.getPerMethodTimeouts().getSpringStartupTimeout())
        .append(lf);

    // Spring configs
    builder.append("ActiveSpringProfiles: ").append(configuration.getActiveProfiles()).append(lf);
    builder
        .append("ConfigurationClasses: ")
        .append(configuration.getSpringConfigurationClasses())
        .append(lf);

    builder
        .append("Sandboxing: ")
        .append(configuration.isEnabled(Feature.SANDBOXING))
        .append(lf);

    builder.append(configuration.toString());

    return builder.toString();
  }

  /**
   * Get instance in this class with passed settings. If an override value is defined, it selects
   * the dummy engine behavior.
   *
   * @param settings defined in the unit test hierarchy
   */
  AnalysisEngineFactory(AnnotationFinder settings) {
    // Configuration and tag come from the settings. engineName stays null unless an override value
    // is given.
    this(settings.configuration, settings.tag);

    if (settings.overrideValue != null) {
      // validate the override value and remember it as the engine name
      DummyAnalysisEngine.DummyBehavior behavior =
          DummyAnalysisEngine.DummyBehavior.valueOf(settings.overrideValue);
      // valueOf has already rejected unknown names, so engineName only ever holds a valid
      // DummyBehavior name and the valueOf in build cannot fail.
      this.engineName = behavior.toString();
    }
  }

  /**
   * Constructor of analysis engine factory.
   *
   * @param configuration passed to the factory
   * @param module module name
   */
  AnalysisEngineFactory(Configuration configuration, String module) {
    this.configuration = configuration;
    this.module = module;
  }

  /**
   * Makes the engine an analyzer service's client: analysis runs in the service.
   *
   * @param analyzer the service client
   * @param classLoaderSupplier the class loader the service's results are read with
   * @return this factory
   */
  public final AnalysisEngineFactory withAnalyzer(
      AnalyzerService analyzer, Supplier<ClassLoader> classLoaderSupplier) {
    // Optional.of rejects a null analyzer. The class-loader supplier may be null.
    this.serviceEngine = Optional.of(analyzer);
    this.classLoaderSupplier = classLoaderSupplier;
    return this;
  }

  /**
   * Create new instance of analysis engine based on the override value and environment variables.
   *
   * @return analysis engine instance.
   */
  public final AnalysisEngine build() {
    // A service engine takes precedence over every other choice and is returned before the
    // security manager is installed.
    if (this.serviceEngine.isPresent()) {
      return new ServiceAnalyzer(configuration, module, this.engineName, serviceEngine.get(), classLoaderSupplier);
    }
    // The identity check installs the shared security manager at most once. Every non-service
    // engine is created only after it is in place.
    if (System.getSecurityManager() != UserCodeSecurityManager.INSTANCE) {
      System.setSecurityManager(UserCodeSecurityManager.INSTANCE);
    }

    // Selection order: an override behaviour wins, then the remote AI engine if the
    // DIFFBLUE_REMOTE_AI_TOKEN variable is set at all, and otherwise the fuzzing analyzer.
    if (this.engineName != null) {
      return new DummyAnalysisEngine(
          DummyAnalysisEngine.DummyBehavior.valueOf(this.engineName), this.configuration);
    } else if (System.getenv("DIFFBLUE_REMOTE_AI_TOKEN") != null) {
      return new RemoteAiAnalyzer(configuration);
    } else {
      return new FuzzTestAnalyzer(configuration, module);
    }
  }
}
