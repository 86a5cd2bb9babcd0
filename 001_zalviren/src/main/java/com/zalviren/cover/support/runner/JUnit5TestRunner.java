/*
 * Runs a test class, or one method of it, through a JUnit Platform launcher obtained from the
 * isolation proxy factory. It builds a launcher limited to the Jupiter and Vintage engines,
 * attaches a summary listener, and executes the selection with console output gated off. It then
 * reads the summary: zero tests found yields a single exception, any failures yield their
 * exceptions, and otherwise the list is empty.
 */
package com.zalviren.cover.support.runner;

import com.zalviren.fuzztest.shared.proxy.junit5.IDiscoverySelector;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherConfig;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequest;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummaryFailure;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;

import com.zalviren.cover.support.output.OutputScope;
import com.zalviren.cover.isolation.IsolationProxyFactory.IsolatedType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import junit.runner.Version;

import lombok.SneakyThrows;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

/**
 * Runner using JUnit 5
 */
public class JUnit5TestRunner extends TestRunner {
    @Override
    public final String getName() {
        return "JUnit5";
    }

    public JUnit5TestRunner(final ClassLoader loader) {
        super(loader);
    }

    @Override
    @SneakyThrows
    public final List<Throwable> runTest(final Class testClass, final String testMethodName) {
        final String fullTestName = testClass.getName() + " && " + testMethodName;
        logger.debug("JUnit5 TestRunner called: " + fullTestName);
        final JUnit5Factories junit5 = agent.create(IsolatedType.JUnit5Factory);

        // get launcher
        final ILauncherConfig launcherConfig = junit5
                .launcherConfigBuilder()
                .enableTestEngineAutoRegistration(false)
                .addTestEngines(
                        junit5.makeJupiterTestEngine(),
                        junit5.makeVintageTestEngine())
                .build();
        // Auto-registration is turned off in the config above, so only the two named engines run,
        // whatever other engines are on the classpath.
        final ILauncher launcher = junit5.launcherFactoryCreate(launcherConfig);

        // A name that matches no declared method is rejected before anything runs. Inherited
        // methods are not checked, so a method defined only in a superclass is refused here.
        if (testMethodName != null && Arrays.stream(testClass.getDeclaredMethods()).noneMatch(method -> testMethodName.equals(method.getName()))) {
            return Collections.singletonList(new IllegalArgumentException("No method matching the given name"));
        }

        // register a listener to count tests run and errors
        final ISummaryGeneratingListener testExecutionSummaryListener = junit5.makeSummaryGeneratingListener();
        launcher.registerTestExecutionListeners(testExecutionSummaryListener);

        // A null method name selects the whole class.
        final IDiscoverySelector selector = testMethodName == null ?
                junit5.selectClass(testClass) : junit5.selectMethod(testClass, testMethodName);

        // run and print the results
        final ILauncherDiscoveryRequest discoveryRequest = junit5.launcherDiscoveryRequestBuilderRequest()
                .selectors(selector)
                .build();

        // try-with-resources turns console output back on even if execute throws. Such an
        // exception escapes this method, because @SneakyThrows lets checked exceptions through
        // without declaring them.
        try (final OutputScope outputScope = new OutputScope()) {
            launcher.execute(discoveryRequest);
        }

        final ITestExecutionSummary summary = testExecutionSummaryListener.getSummary();

        final long numberOfTests = summary.getTestsFoundCount();

        // Finding zero tests is reported as a failure, so an empty selection is not mistaken for a
        // pass.
        if (numberOfTests == 0) {
            logger.debug(
                    "Zero tests found by JUnit 5, class:" + testClass.getName() + ", method:" + testMethodName);
            // Version.id() reports the JUnit 4 version present, logged to help explain why nothing
            // was found.
            logger.debug("Found version of JUnit 4 runner (should be >=4.12): " + Version.id());
            return Collections.singletonList(new Exception("No runnable methods"));
        }

        if (0 < summary.getTotalFailureCount()) {
            logger.debug(
                    "JUnit 5 Launcher encountered " + summary.getTestsFailedCount() + " failures");
            return summary.getFailures().stream().map(ITestExecutionSummaryFailure::getException).collect(Collectors.toList());
        } else {
            // Success returns an immutable empty list, unlike the mutable one DefaultTestRunner
            // returns.
            return Collections.emptyList();
        }
    }

    private static final Logger logger = LogSupport.getLogger(JUnit5TestRunner.class);
}
