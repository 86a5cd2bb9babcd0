/*
 * Runs a JUnit 4 test class, or one of its methods, through the JUnit 4 factory obtained from the
 * inherited locator. It builds a request, attaches a text listener, runs it while output is
 * redirected, and turns the result into a list of failure exceptions, where an empty list means
 * every test passed.
 */
package com.zalviren.cover.testrunner;

import com.zalviren.cover.commons.io.OutputRedirection;
import com.zalviren.cover.commons.io.Streams;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.proxy.factory.FactoryLocator;
import com.zalviren.fuzztest.shared.proxy.junit4.IFailure;
import com.zalviren.fuzztest.shared.proxy.junit4.IJUnitCore;
import com.zalviren.fuzztest.shared.proxy.junit4.IRequest;
import com.zalviren.fuzztest.shared.proxy.junit4.IResult;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** For running tests with JUnit 4. */
public class JUnit4TestRunner extends TestRunner {
  public JUnit4TestRunner(ClassLoader loader) {
    super(loader);
  }

  private static final Logger LOG = LogSupport.getLogger(JUnit4TestRunner.class);

  @Override
  public final List<Throwable> runTests(final Class cls, @Nullable final String methodName) {
    // The locator comes from the class loader passed to the constructor; the cast throws
    // ClassCastException if the factory found for this kind is not a JUnit4Factories.
    final JUnit4Factories factory =
        JUnit4Factories.class.cast(locator.get(FactoryLocator.Kind.JUnit4Factory));
    final IJUnitCore jUnitCore = factory.makeJUnitCore();
    IRequest request;
    if (methodName != null) {
      request = factory.requestMethod(cls, methodName);
    } else {
      request = factory.requestClass(cls);
    }
    // The listener is added before the run so that progress text is written to Streams.OUTPUT
    // while the tests execute.
    jUnitCore.addListener(factory.makeTextListener(new PrintStream(Streams.OUTPUT)));
    IResult jUnitResult;
    try (OutputRedirection ignored = new OutputRedirection()) {
      jUnitResult = jUnitCore.run(request);
    } catch (Exception ex) {
      // Any exception from the run or from the redirection is returned as a one-element list
      // instead of being thrown, so callers see it as a test failure.
      return Arrays.<Throwable>asList(ex);
    }
    final List<Throwable> failureExceptions;
    if (!jUnitResult.wasSuccessful()) {
      // Each failure yields one exception, in the order getFailures reports them.
      failureExceptions = jUnitResult.getFailures().stream()
          .map(IFailure::getException)
          .collect(Collectors.toList());
    } else {
      failureExceptions = new ArrayList<>();
    }
    return failureExceptions;
  }
}
