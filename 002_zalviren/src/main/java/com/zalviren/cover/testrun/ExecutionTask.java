/*
 * Names a test class to run in a TestSandbox and starts that run on demand, returning a future of
 * its failures.
 */
package com.zalviren.cover.testrun;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public final class ExecutionTask implements Callable<CompletableFuture<List<Throwable>>> {

  private String className;
  @Nullable
  private String testName;
  private TestSandbox sandbox;

  private ExecutionTask(String className, @Nullable String testName, TestSandbox sandbox) {
    this.className = className;
    this.testName = testName;
    this.sandbox = sandbox;
  }

  /**
   * The test name is always null here, so the sandbox runs the whole class.
   */
  public static ExecutionTask create(
      String className, TestSandbox sandbox) {
    return new ExecutionTask(className, null, sandbox);
  }

  public final CompletableFuture<List<Throwable>> runAsync() {
    return this.sandbox.runTests(this.className, this.testName);
  }

  /**
   * As a Callable it returns the future, not the failures, and starts a new run on each call.
   */
  @Override
  public final CompletableFuture<List<Throwable>> call() {
    return runAsync();
  }
}
