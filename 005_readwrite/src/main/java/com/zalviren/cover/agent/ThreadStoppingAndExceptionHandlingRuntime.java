package com.zalviren.cover.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Shared state between the sandbox's worker threads and the code they run: which threads are to be
 * stopped or recorded, the executor services that the run created, and whether a
 * {@link NullPointerException} was caught during the run.
 */
public final class ThreadStoppingAndExceptionHandlingRuntime {
  private static volatile BooleanSupplier threadStoppingPredicate = () -> false;
  private static volatile BooleanSupplier threadRecordingPredicate = () -> false;
  private static final List<ExecutorService> registeredExecutorServices = new ArrayList<>();

  /**
   * Set when a {@link NullPointerException} was caught during the run; the executor resets it
   * before each run and reads it after.
   */
  public static volatile boolean nullPointerCaught;

  private ThreadStoppingAndExceptionHandlingRuntime() {}

  /**
   * @param predicate asked in a thread whether that thread is to be stopped
   */
  public static void setThreadStoppingPredicate(BooleanSupplier predicate) {
    threadStoppingPredicate = predicate;
  }

  /**
   * @param predicate asked in a thread whether what that thread does is recorded
   */
  public static void setThreadRecordingPredicate(BooleanSupplier predicate) {
    threadRecordingPredicate = predicate;
  }

  /**
   * @return a copy of the executor services registered since the last clear
   */
  public static synchronized Collection<ExecutorService> getRegisteredExecutorServices() {
    return new ArrayList<>(registeredExecutorServices);
  }

  public static synchronized void clearRegisteredExecutorServices() {
    registeredExecutorServices.clear();
  }
}
