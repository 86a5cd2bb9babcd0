/*
 * Runs a test class through a JUnit runner on its own daemon thread with a given class loader and
 * returns the failures as a future. The runner is made once from the container for the JUnit
 * version; each runTests call loads the class, copies the caller's logging context to the new
 * thread and sets its context class loader before running. close releases the class loader when it
 * can be closed.
 */
package com.zalviren.cover.testrun;

import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.sandbox.execution.DaemonThread;
import com.zalviren.cover.support.runner.TestRunner;
import com.zalviren.runner.container.Containers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class TestSandbox implements AutoCloseable {
  private static final Logger logger = LogConfig.getLoggerFor(TestSandbox.class);
  private ClassLoader classLoader;
  /**
   * This is the TestRunner from the support.runner package, not this package's interface; it is
   * null when no JUnit version was given.
   */
  private TestRunner sandbox;

  private TestSandbox(ClassLoader classLoader, TestRunner sandbox) {
    this.classLoader = classLoader;
    this.sandbox = sandbox;
  }

  /**
   * A null junitVersion leaves no runner, so every runTests call reports no failures.
   */
  public TestSandbox(ClassLoader classLoader, JUnitVersion junitVersion) {
    this(
        classLoader,
        Optional.ofNullable(junitVersion)
            .map(jv -> Containers.getContainer(jv, null).createRunner(classLoader))
            .orElse(null));
  }

  public final CompletableFuture<List<Throwable>> runTests(String testClassName, @Nullable String testCase) {
    if (sandbox == null) {
      // ExecutionResult2 reads an empty list as success.
      return CompletableFuture.completedFuture(Collections.<Throwable>emptyList());
    }
    // A new single-thread executor per call. Shutdown in finally still lets the submitted run
    // finish, unless it is cancelled, after which the thread ends.
    ExecutorService executorService =
        Executors.newSingleThreadExecutor(DaemonThread::factory);

    try {
      Class<?> testClass;
      // Loading happens on the caller's thread, so a missing class comes back as a completed
      // future holding the ClassNotFoundException rather than being thrown.
      testClass = classLoader.loadClass(testClassName);

      // Taken here because MDC values are per thread; a null copy means there is no context to
      // set.
      Map<String, String> contextMap = MDC.getCopyOfContextMap();

      CompletableFuture<List<Throwable>> run = CompletableFuture.supplyAsync(
          () -> {
            if (contextMap != null) {
              MDC.setContextMap(contextMap);
            }
            Thread.currentThread().setContextClassLoader(classLoader);
            return sandbox.runTest(testClass, testCase);
          },
          executorService);
      // Cancelling a CompletableFuture does not reach the thread that runs it, so a cancel
      // interrupts the run's thread here.
      run.whenComplete((failures, thrown) -> {
        if (run.isCancelled()) {
          executorService.shutdownNow();
        }
      });
      return run;

    } catch (ClassNotFoundException e) {
      return CompletableFuture.completedFuture(Collections.<Throwable>singletonList(e));
    } finally {
      executorService.shutdown();
    }
  }

  @Override
  public void close() {
    // Loaders that are not AutoCloseable are left open; a close failure, checked or not, is thrown
    // unchanged through rethrow.
    if (classLoader instanceof AutoCloseable) {
      try {
        ((AutoCloseable) classLoader).close();
      } catch (Throwable e) {
        throw rethrow(e);
      }
    }
  }

  public final ClassLoader getClassLoader() {
    return classLoader;
  }

  // Rethrows any throwable without wrapping it or declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
