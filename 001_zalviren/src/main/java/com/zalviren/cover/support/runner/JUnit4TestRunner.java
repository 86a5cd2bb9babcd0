package com.zalviren.cover.support.runner;

import com.zalviren.fuzztest.shared.proxy.junit4.IFailure;
import com.zalviren.fuzztest.shared.proxy.junit4.IJUnitCore;
import com.zalviren.fuzztest.shared.proxy.junit4.IRequest;
import com.zalviren.fuzztest.shared.proxy.junit4.IResult;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;

import com.zalviren.cover.support.output.NullOutputStream;
import com.zalviren.cover.support.output.OutputScope;
import com.zalviren.cover.isolation.IsolationProxyFactory.IsolatedType;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

/**
 * Runner using JUnit 4.
 */
public class JUnit4TestRunner extends TestRunner {
    @Override
    public final String getName() {
        return "JUnit4";
    }

    public JUnit4TestRunner(final ClassLoader loader) {
        super(loader);
    }

    @Override
    @SneakyThrows
    public final List<Throwable> runTest(final Class testClass, final String testMethodName) {
        // JUnit objects are built through the isolation factory for the loader this runner was
        // given.
        final JUnit4Factories junit4 = agent.create(IsolatedType.JUnit4Factory);

        final IJUnitCore junitCore = junit4.makeJUnitCore();
        // Request the whole class when no method name is given
        final IRequest request = (testMethodName == null) ?
                junit4.requestClass(testClass) : junit4.requestMethod(testClass, testMethodName);

        // Redirect print messages from test execution to remove them from stdout
        junitCore.addListener(junit4.makeTextListener(new PrintStream(NullOutputStream.INSTANCE)));

        // Run all tests and collect the list of failures
        final IResult result;

        // The scope mutes console output during the run. Its close re-enables output even when run
        // throws.
        try (final OutputScope outputScope = new OutputScope()) {
            result = junitCore.run(request);
        } catch (final Exception e) {
            // An exception from run itself, rather than from a test failure, is returned as the
            // only entry.
            return Arrays.<Throwable>asList(e);
        }

        if (!result.wasSuccessful()) {
            // Yields one exception for each failure JUnit recorded.
            return result.getFailures().stream().map(IFailure::getException).collect(Collectors.toList());
        }

        //Reaching this point, no exception was thrown from the method under test.
        return new ArrayList<>();
    }

    private static final Logger logger = LogSupport.getLogger(JUnit4TestRunner.class);
}
