package com.zalviren.cover.testrun;

import com.zalviren.cover.logging.LogConfig;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Holds the outcome of running one ExecutionTask under a time limit: execute waits on the task's
 * future and turns results, timeouts, interruption and thrown exceptions into a list of failures.
 */
public class ExecutionResult2 {

  private static final Logger logger = LogConfig.getLoggerFor(ExecutionResult2.class);

  /**
   * True only for the no-argument constructor's empty task list, which execute uses when the run
   * reported no failures; a result built with a task is always a failure.
   */
  public final boolean succeeded;
  private List<ExecutionTask> tasks;
  public final List<Throwable> failures;

  public ExecutionResult2() {
    this(Collections.<ExecutionTask>emptyList(), Collections.<Throwable>emptyList());
  }

  private ExecutionResult2(ExecutionTask task, List<Throwable> failures) {
    this(Collections.singletonList(task), failures);
  }

  private ExecutionResult2(List<ExecutionTask> tasks, List<Throwable> failures) {
    this.succeeded = tasks.isEmpty();
    this.tasks = tasks;
    this.failures = failures;
  }

  public static ExecutionResult2 execute(ExecutionTask task, Duration timeout) {
    // toMillis truncates, so a timeout under one millisecond, such as 500 nanoseconds, counts as
    // zero and is rejected.
    if (timeout == null || timeout.toMillis() <= 0) {
      throw new IllegalArgumentException("Execution timeout must be non-null and positive");
    }
    CompletableFuture<List<Throwable>> testResults = task.runAsync();
    try {
      List<Throwable> failures = testResults.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
      return failures.isEmpty()
          ? new ExecutionResult2()
          : new ExecutionResult2(task, failures);
    } catch (TimeoutException e) {
      // Cancelling the sandbox's future makes TestSandbox stop its executor and interrupt the
      // overrunning run; the TimeoutException itself is recorded as the failure.
      testResults.cancel(true);
      return new ExecutionResult2(task, Collections.<Throwable>singletonList(e));
    } catch (InterruptedException | ExecutionException e) {
      // The interrupt flag is restored for callers; an ExecutionException is unwrapped so the
      // failure is what the run threw.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
        testResults.cancel(true);
      }
      return new ExecutionResult2(
          task, Collections.<Throwable>singletonList(e instanceof ExecutionException ? e.getCause() : e));
    }
  }

  private static Stream<Throwable> streamFailures(ExecutionResult2 result) {
    return result.failures.stream();
  }

  private static Stream<ExecutionTask> streamTasks(ExecutionResult2 result) {
    return result.tasks.stream();
  }

  private static ExecutionResult2 executeTask(Duration timeout, ExecutionTask task) {
    return execute(task, timeout);
  }
}
