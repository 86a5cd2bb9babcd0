/*
 * Collects the settings an analysis engine needs and, in build, picks one of four engine kinds
 * from them. The settings come either directly as a configuration and module name, or from report
 * settings, whose label names a dummy engine kind. withAnalyzer then adds an external analyzer and
 * a class loader source. build reads the fields at the moment it runs, so every setting must be
 * made before it is called. toString reports the same settings in text form.
 */
package com.zalviren.cover.analysis;

import com.zalviren.cover.analysis.engine.DefaultAnalysisEngine;
import com.zalviren.cover.analysis.engine.DummyAnalysisEngine;
import com.zalviren.cover.analysis.engine.RemoteAiAnalysisEngine;
import com.zalviren.cover.analysis.engine.RpcAnalysisEngine;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.ris.trace.print.ReportSettings;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.service.analyzer.AnalyzerService;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Builder for the AnalysisEngine that can take different properties to customize engine before
 * method is being invoked. User of the builder may configure:
 *
 * <ul>
 *   <li>an optional analyzer via {@code withAnalyzer} method
 *   <li>the configuration and module, directly or from report settings
 *   <li>the kind of dummy analysis engine via the report settings label
 * </ul>
 */
public class AnalysisEngineBuilder {
  private static final Logger logger = LogConfig.getLoggerFor(AnalysisEngineBuilder.class);

  private final Configuration configuration;
  private Optional<AnalyzerService> analyzer = Optional.empty();
  @Nullable private Supplier<ClassLoader> classLoaderSupplier;
  @Nullable private String engineName;
  private final String module;

  AnalysisEngineBuilder(Configuration configuration, String module) {
    this.configuration = configuration;
    this.module = module;
  }

  /**
   * Takes the module from the settings' footer. A non-null label is passed through the enum's
   * valueOf, so an unknown label fails here with IllegalArgumentException rather than later in
   * build. A null label leaves engineName null, and then no dummy engine is chosen.
   */
  AnalysisEngineBuilder(ReportSettings reportSettings) {
    this(reportSettings.configuration, reportSettings.footer);
    if (reportSettings.label != null) {
      final DummyAnalysisEngine.Kind engine = DummyAnalysisEngine.Kind.valueOf(reportSettings.label);
      engineName = engine.toString();
    }
  }

  /**
   * Optional.of rejects a null analyzer with NullPointerException. Calling this again replaces the
   * earlier analyzer and supplier, and the builder is returned so calls can be chained.
   */
  public final AnalysisEngineBuilder withAnalyzer(
      AnalyzerService analyzer, Supplier<ClassLoader> classLoaderSupplier) {
    this.analyzer = Optional.of(analyzer);
    this.classLoaderSupplier = classLoaderSupplier;
    return this;
  }

  /**
   * The engine is chosen in this order. An external analyzer wins and gives an RPC engine, which
   * also receives the dummy engine name, possibly null. Otherwise a dummy engine is built if a
   * label was given. Next comes a remote AI engine when a particular environment variable is set
   * to any value, and the default engine is the last choice.
   */
  public final AnalysisEngine build() {
    //analyzer may be specified externally
    if (analyzer.isPresent()) {
      return new RpcAnalysisEngine(
          configuration, module, engineName, analyzer.get(), classLoaderSupplier);
    } else {
      // install the sandboxing security manager unless it is already in place
      if (System.getSecurityManager() != UserCodeSecurityManager.INSTANCE) {
        // This replaces the process-wide security manager, so the change outlives this builder and
        // affects every thread. The RPC branch above leaves it untouched.
        System.setSecurityManager(UserCodeSecurityManager.INSTANCE);
      }
      if (engineName != null) {
        return new DummyAnalysisEngine(DummyAnalysisEngine.Kind.valueOf(engineName), configuration);
      }
      return (System.getenv("DIFFBLUE_REMOTE_AI_TOKEN") != null)
          ? new RemoteAiAnalysisEngine(configuration)
          : new DefaultAnalysisEngine(configuration, module);
    }
  }

  @Override
  public String toString() {
    // Writes one "Label: value" line per setting, joined with the platform line separator,
    // followed by the configuration's own text. An unset engine name prints as "null".
    StringBuilder b = new StringBuilder();
    final String cr = System.lineSeparator();
    b.append("Dummy analysis engine: ").append(engineName).append(cr);
    b.append("Module: ").append(module).append(cr);
    b.append("Iterations: ").append(configuration.getFuzzingIterations()).append(cr);
    b.append("StopOnFirstSuccess: ")
        .append(configuration.isEnabled(Feature.STOP_ON_FIRST_SUCCESS))
        .append(cr);
    b.append("MockingPrefixes: ").append(configuration.getMockPrefixes()).append(cr);
    b.append("MockStaticClassNames: ").append(configuration.getMockStaticClasses()).append(cr);
    b.append("MockInputObjects: ").append(configuration.isEnabled(Feature.MOCKING)).append(cr);
    b.append("SpringIntegrationTests: ")
        .append(configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS))
        .append(cr);
    b.append("PerMethodSoftTimeout: ")
        .append(configuration.getPerMethodTimeouts().getSoftTimeout())
        .append(cr);
    b.append("PerMethodHardTimeout: ")
        .append(configuration.getPerMethodTimeouts().getHardTimeout())
        .append(cr);
    b.append("SpringStartupTimeout: ")
        .append(configuration.getPerMethodTimeouts().getSpringStartupTimeout())
        .append(cr);
    b.append("ActiveSpringProfiles: ").append(configuration.getActiveProfiles()).append(cr);
    b.append("ConfigurationClasses: ").append(configuration.getSpringConfigurationClasses()).append(cr);
    b.append("Sandboxing: ").append(configuration.isEnabled(Feature.SANDBOXING)).append(cr);
    b.append(configuration.toString());
    return b.toString();
  }
}
