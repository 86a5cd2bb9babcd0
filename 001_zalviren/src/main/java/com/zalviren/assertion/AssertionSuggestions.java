/*
 * Produces assertion suggestions for one test method by recording the values of its local
 * variables at a given line. It builds a class loader from the config's classpaths, finds the
 * method and the variables in scope at that line, instruments the matching class file from the
 * application classpath and loads the result, then runs the method through the configured test
 * runner on a separate thread. Values the recorder gathered during that run are turned into
 * suggestion strings by SuggestionWriter, or the test failures are returned instead. The class
 * loader and index opened along the way are closed before returning, whatever the outcome.
 */
package com.zalviren.assertion;

import com.zalviren.assertion.generator.recording.RecordedRun;
import com.zalviren.assertion.instrument.LocalVariableInstrumenter;
import com.zalviren.assertion.instrument.LocalVariableRecorder;
import com.zalviren.assertion.scope.LineScope;
import com.zalviren.assertion.scope.LocalVariable;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.support.runner.TestRunner;
import com.zalviren.engine.ClasspathIndex;
import com.zalviren.index.IndexDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javassist.bytecode.MethodInfo;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public class AssertionSuggestions {

  private static final Logger logger = LogSupport.getLogger(AssertionSuggestions.class);

  /**
   * Added as the first failure entry when the test run reports failures, ahead of one entry per
   * failure.
   */
  public static final String ASSERT_SUGGEST_JUNIT_FAILURE = "ASSERT_SUGGEST_JUNIT_FAILURE";

  /**
   * The caller owns the returned loader; getAssertionSuggestions closes it in its finally block.
   */
  private static InMemoryClassLoader createClassLoader(Iterable<String> fullClassPath,
                                           Iterable<String> applicationClassPath)
    throws AssertionSuggestionException {
    // Full classpath entries are added before application classpath entries. Any failure,
    // including a path that cannot become a URL, is rethrown as AssertionSuggestionException.
    try {
      final InMemoryClassLoader transientClassLoader = InMemoryClassLoader.createFromUrls();
      for (String path : fullClassPath) {
        transientClassLoader.addURL(new File(path).toURI().toURL());
      }
      for (String path : applicationClassPath) {
        transientClassLoader.addURL(new File(path).toURI().toURL());
      }
      return transientClassLoader;
    } catch (Exception e) {
      throw new AssertionSuggestionException("Could not load class path.", e);
    }
  }

  /**
   * Runs the given test class and method using the test runner for the given test framework.
   */
  private static RecordedRun runTests(String methodName, Class testClass,
                                               TestRunner runner,
                                               Duration timeoutDuration,
                                               InMemoryClassLoader transientClassLoader)
    throws AssertionSuggestionException {
    Objects.requireNonNull(runner, "No test runner given");
    // A dedicated thread lets the context class loader be switched for the test without touching
    // the caller's thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    final RecordedRun result;
    try {
      Supplier<RecordedRun> supplier = () -> {
        Thread.currentThread().setContextClassLoader(transientClassLoader);
        List<Throwable> results = runner.runTest(testClass, methodName);
        // Recorded values are read and cleared on this same thread right after the test, so they
        // come from this run.
        return new RecordedRun(results, LocalVariableRecorder.getResultsAndClear());
      };
      CompletableFuture<RecordedRun> future = CompletableFuture.supplyAsync(supplier, executor);
      // A null duration waits without limit; getAssertionSuggestions passes null when
      // timeoutSeconds is zero or less.
      if (timeoutDuration != null) {
        result = future.get(timeoutDuration.toMillis(), TimeUnit.MILLISECONDS);
      } else {
        result = future.get();
      }
    } catch (TimeoutException e) {
      // Interrupts the still-running test thread; the shutdown in finally also runs on this path
      // and on every other.
      executor.shutdownNow();
      throw new AssertionSuggestionException("Runner timeout", e);
    } catch (Exception e) {
      // Covers ExecutionException wrapping an exception thrown inside the supplier, and
      // InterruptedException while waiting.
      throw new AssertionSuggestionException("Runner thread failure", e);
    } finally {
      executor.shutdown();
    }
    // No recorded values and no failures is treated as an error, while no values with failures
    // only logs a warning and returns the run so the caller can report the failures.
    if (result.recorded == null) {
      if (result.failures.isEmpty()) {
        throw new AssertionSuggestionException(
          "Results have already been retrieved for this thread. You can't call LocalVariableRecorder.getResultsAndClear() more than once per thread without re-computing values. ");
      } else {
        logger.warn("Attempt to run instrumented analysis failed before recording any variables");
      }
    }
    return result;
  }

  private static ClasspathIndex openIndex(AssertionConfig config) {
    try {
      // An empty index path is rejected; an IOException from opening the database becomes an
      // IllegalArgumentException carrying its message.
      if (!config.getIndexDatabase().isEmpty()) {

        return new IndexDatabase(Paths.get(config.getIndexDatabase()),
                                        "");

      } else {
        throw new IllegalArgumentException("---index-database must be specified");
      }

    } catch (IOException ie) {
      throw new IllegalArgumentException("--index-database set to true but index could not be built: " + ie.getMessage(), ie);
    }
  }

  /**
   * Lombok's SneakyThrows lets the checked AssertionSuggestionException propagate without a throws
   * clause.
   */
  @SneakyThrows
  public SuggestionResults getAssertionSuggestions(AssertionConfig config) {
    logger.info("Assertion config: {}", config);
    // 1) Load the classpath and find the local variables in scope at the given line
    final InMemoryClassLoader transientClassLoader = createClassLoader(config.getFullClasspath(),
                                                                     config.getApplicationClasspath());
    // Declared outside the try so the finally block can close it; it stays null if a step before
    // openIndex throws.
    ClasspathIndex index = null;
    try {
    // Class and method names come from the signature: for "com.example.Foo.bar:(I)V" the class is
    // "com.example.Foo" and the method "bar".
    MethodInfo methodInfo = LocalVariable.findMethod(config.getClassName(), config.getMethodName(), transientClassLoader);
    LineScope scope = LineScope.at(methodInfo, config.getLineNumber());
    final List<LocalVariable> localVariables = LocalVariable.inScope(methodInfo, scope);

    if (localVariables == null) {
      throw new AssertionSuggestionException("Could not find local variables of method " + config.getMethodName());
    }

    index = openIndex(config);

      // 2) Find the class under test and instrument it
      final Class testClass;

      // Use the first application classpath entry that contains the class file.
      File theClassToInstrument = config.getApplicationClasspath().stream()
          .map(jar -> Paths.get(jar, config.getClassName().replace(".", File.separator) + ".class"))
          .map(Path::toFile)
          .filter(File::exists)
          .findFirst()
          .orElseThrow(() -> new AssertionSuggestionException(
              "Class name " + config.getClassName() + " couldn't be found in [" + config.getApplicationClasspath()
                  .toString() + "]."
          ));

      try {
        LocalVariableInstrumenter instrumenter;

        LocalVariable[] localVariablesArray = localVariables
          .toArray(new LocalVariable[localVariables.size()]);
        instrumenter = LocalVariableInstrumenter
          .instrument(
            config.getClassName(),
            theClassToInstrument,
            config.getMethodName(),
            scope,
            localVariablesArray,
            transientClassLoader);
        // The class returned by the instrumenter lives in the transient loader, and it is the
        // class whose methodName the runner executes.
        testClass = instrumenter.load(transientClassLoader);
      } catch (Exception e) {
        throw new AssertionSuggestionException(
          "Unable to instrument [" + config.getMethodName() + "].", e);
      }

      // 3) Run the tests against the instrumented class and collect the recorded values

      Duration timeoutDuration = null;
      // With the default of 3 seconds the wait in runTests is capped at 3000 ms.
      if (config.getTimeoutSeconds() > 0) {
        timeoutDuration = Duration.ofSeconds(config.getTimeoutSeconds());
      }

      final TestRunner runner = config.getTestFramework().getRunner(transientClassLoader);
      final RecordedRun result = runTests(config.getMethodName(),
                                                                 testClass,
                                                                 runner,
                                                                 timeoutDuration,
                                                                 transientClassLoader);
      // Failures take precedence over recorded values. Each failure is logged before its
      // fillInStackTrace call, which replaces the throwable's trace with the current one, so the
      // logs keep the original traces.
      if (result.failures != null && !result.failures.isEmpty()) {
        SuggestionResults verboseResults = new SuggestionResults();
        logger.info("Cannot continue. TestRunner found " + result.failures.size()
          + " JUnit failures in total.");
        result.failures.forEach(throwable -> logger.info("JUnit failure details", throwable));
        verboseResults.getFailures().add(ASSERT_SUGGEST_JUNIT_FAILURE);
        result.failures.forEach(throwable -> verboseResults.getFailures().add(throwable.fillInStackTrace().toString()));
        return verboseResults;
      } else if (result.recorded != null) {
        SuggestionResults assertionResults;
        // Reached only when the run reported no failures and recorded is non-null.
        assertionResults = SuggestionWriter.write(
          result.recorded,
          transientClassLoader,
          localVariables,
          index,
          config.getPackageName());

        // Drops every suggestion containing the platform line separator, keeping only single-line
        // ones.
        if (config.isOneLineOnly()) {
          assertionResults.filter((str) -> !str.contains(System
            .lineSeparator()));
        }

        return assertionResults;
      } else {
        //The test results are null when the instrumented method doesn't record any values
        //to the log.
        return new SuggestionResults();
      }
    } finally {
      // Each close has its own try so a failure closing the loader cannot skip closing the index;
      // close failures are only logged, not rethrown.
      try {
        transientClassLoader.close();
      } catch (IOException e) {
        logger.info("Transient class loader failed to close.", e);
      }
      try {
        if (index != null) {
          index.close();
        }
      } catch (Exception e) {
        logger.info("Index failed to close.", e);
      }
    }
  }

}
