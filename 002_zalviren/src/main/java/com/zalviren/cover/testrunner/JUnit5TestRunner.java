/*
 * Runs a JUnit 5 test class, or one of its methods, through the JUnit 5 factory taken from the
 * inherited locator. A launcher is built with only the engines that can be loaded, or the default
 * launcher if that fails. The method name is checked before anything runs, a summary listener is
 * registered, and the selected tests execute while output is redirected. The summary then becomes
 * a list of exceptions, where an empty list means tests were found and all of them passed.
 */
package com.zalviren.cover.testrunner;

import com.zalviren.cover.commons.io.OutputRedirection;
import com.zalviren.cover.commons.reflect.Reflection;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.proxy.factory.FactoryLocator;
import com.zalviren.fuzztest.shared.proxy.junit5.IDiscoverySelector;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequest;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestEngine;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummaryFailure;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** For running with JUNIT 5. */
public class JUnit5TestRunner extends TestRunner {
  private static final Logger LOG = LogSupport.getLogger(JUnit5TestRunner.class);

  public JUnit5TestRunner(ClassLoader loader) {
    super(loader);
  }

  /**
   * Each engine is tried on its own, so the list can hold zero, one or two engines; for example,
   * when Vintage classes are absent, only Jupiter is returned.
   */
  private static List<ITestEngine> makeEngines(JUnit5Factories factory) {
    final List<ITestEngine> engines = new ArrayList<>();
    try {
      // If Jupiter classes cannot be loaded, the NoClassDefFoundError is swallowed and Jupiter is
      // simply left out.
      engines.add(factory.makeJupiterTestEngine());
    } catch (NoClassDefFoundError ignored) {}
    // makeVintageTestEngine with class-loading is a best effort,
    // allowing for missing Vintage is OK.
    try {
      engines.add(factory.makeVintageTestEngine());
    } catch (NoClassDefFoundError ignored) {}
    return engines;
  }

  @Override
  public final List<Throwable> runTests(final Class cls, @Nullable final String methodName) {
    final JUnit5Factories factory;
    try {
      factory = JUnit5Factories.class.cast(locator.get(FactoryLocator.Kind.JUnit5Factory));
    } catch (NoClassDefFoundError ex) {
      throw ex;
    }
    // Falls back to the default launcher when the configured launcher
    // cannot be created.
    ILauncher launcher;
    try {
      // Auto-registration is turned off so that only the engines from makeEngines take part.
      launcher = factory
                      .launcherFactoryCreate(factory.launcherConfigBuilder()
                                                 .enableTestEngineAutoRegistration(false)
                                                 .addTestEngines((makeEngines(factory))
                                                                     .toArray(new ITestEngine[0]))
                                                 .build());
    } catch (NoClassDefFoundError ignored) {
      launcher = factory.launcherFactoryCreate();
    }
    // Any method with that name passes this check, overloads included; an unknown name returns a
    // single IllegalArgumentException and the launcher never runs.
    if (methodName != null
        && !Reflection.hasMethod(cls, method -> methodName.equals(method.getName()))) {
      return Collections.<Throwable>singletonList(
          new IllegalArgumentException("No method matching the given name"));
    }
    ISummaryGeneratingListener summaryGeneratingListener =
        factory.makeSummaryGeneratingListener();
    // The listener must be registered before execute so that the summary covers this run.
    launcher.registerTestExecutionListeners(summaryGeneratingListener);
    IDiscoverySelector discoverySelector;
    if (methodName != null) {
      discoverySelector = factory.selectMethod(cls, methodName);
    } else {
      discoverySelector = factory.selectClass(cls);
    }
    final ILauncherDiscoveryRequest request =
        factory.launcherDiscoveryRequestBuilderRequest()
            .selectors(discoverySelector)
            .build();
    // There is no catch here, so exceptions from execute reach the caller after the redirection
    // has been closed.
    try (OutputRedirection ignored = new OutputRedirection()) {
      launcher.execute(request);
    }
    ITestExecutionSummary result = summaryGeneratingListener.getSummary();
    // Finding zero tests is reported as a failure, so a class with no runnable tests does not look
    // like a pass; this check comes before the failure count.
    if (result.getTestsFoundCount() == 0) {
      return Collections.<Throwable>singletonList(new Exception("No runnable methods"));
    } else if (0 < result.getTotalFailureCount()) {
      // Each failure in the summary contributes its exception, one entry per failure.
      return result.getFailures().stream()
          .map(ITestExecutionSummaryFailure::getException)
          .collect(Collectors.toList());
    }
    return Collections.<Throwable>emptyList();
  }
}
