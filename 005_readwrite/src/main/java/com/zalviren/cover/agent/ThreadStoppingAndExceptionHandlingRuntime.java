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

  /**
   * Called by instrumented user code on method entry and before each backward jump: stops the
   * thread when the stopping predicate says so.
   */
  @SuppressWarnings("deprecation")
  public static void checkThreadStop() {
    if (threadStoppingPredicate.getAsBoolean()) {
      throw new ThreadDeath();
    }
  }

  /**
   * Called by instrumented user code on entering an exception handler, with the caught exception.
   * A thread that is to be stopped can't catch its way out of it; a recorded thread that caught a
   * {@link NullPointerException} sets {@link #nullPointerCaught}.
   */
  public static void onExceptionCaught(Throwable caught) {
    checkThreadStop();
    if (caught instanceof NullPointerException && threadRecordingPredicate.getAsBoolean()) {
      nullPointerCaught = true;
    }
  }

  /**
   * Called by the instrumented standard library when an executor service is created: one created
   * by a recorded thread is kept until the next clear, so that it can be shut down after the run.
   */
  public static void registerExecutorService(ExecutorService executorService) {
    if (threadRecordingPredicate.getAsBoolean()) {
      synchronized (ThreadStoppingAndExceptionHandlingRuntime.class) {
        if (!registeredExecutorServices.contains(executorService)) {
          registeredExecutorServices.add(executorService);
        }
      }
    }
  }
}
