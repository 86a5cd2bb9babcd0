package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.commons.io.CaptureScope;
import com.zalviren.cover.logging.LogSupport;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Executor that is used to run functions with timeout.
 */
public abstract class TimedExecutor<T> implements AutoCloseable {

  private static final Logger logger = LogSupport.getLogger(TimedExecutor.class);

  static {
    // Replace the default uncaught exception handler so uncaught exceptions are not printed.
    // MDC of the setting thread is propagated to the uncaught exception handler.
    final Map<String, String> contextMap = MDC.getCopyOfContextMap();
    // The handler is process-wide and is set once when this class loads. It prints nothing and
    // only applies the MDC of the loading thread.
    Thread.setDefaultUncaughtExceptionHandler((Thread t, Throwable e) -> {
      if (contextMap != null) {
        MDC.setContextMap(contextMap);
      }
    });
  }

  // A task run by the worker thread, holding its result once executed.
  public static abstract class Future<T> {

    /**
     * The worker writes the result and the caller reads it after acquiring the semaphore. The
     * release/acquire pair makes the write visible to the caller.
     */
    private T result;

    abstract protected void executeTask();

    protected T getResult() {
      return result;
    }

    protected void setResult(T result) {
      this.result = result;
    }
  }

  // The worker thread running the tasks and its runnable.
  private TaskQueueRunner<T> workerRunnable;
  private WorkerThread workerThread;

  // The runnable for the worker thread. It takes tasks from a single-slot mailbox, runs them and
  // signals each available result through the semaphore. Any failure ends the loop.
  static class TaskQueueRunner<T> implements Runnable {

    /**
     * Capacity 1 means put blocks while an earlier task is still unconsumed.
     */
    final BlockingQueue<Future<T>> taskMailbox = new ArrayBlockingQueue<>(1);
    /**
     * It starts with zero permits, and the worker releases one per executed task.
     */
    final Semaphore resultAvailable = new Semaphore(0);

    @Override
    public void run() {
      try {
        while (true) {
          // Get the next value in the mailbox, and execute it
          final Future<T> nextTask = taskMailbox.take();
          // If executeTask throws, the loop ends without a release. The caller then times out and
          // restarts the worker.
          nextTask.executeTask();
          // signal that the result is available, unblocking the main thread
          resultAvailable.release();
        }
      } catch (ThreadDeath ignored) {
        // Thread killed from outside no problem
      } catch (InterruptedException ignored) {
        // Thread interrupted from outside no problem. Just exit.
      } catch (IllegalMonitorStateException monitorState) {
        // This should not happen, but if it does we leave the main loop
      } catch (Throwable throwable) {
        // Any other failure ends the worker as well
      }
    }
  }

  public TimedExecutor() {
    restartWorkerThread();
  }

  /**
   * The old worker is closed before it is replaced. A fresh runnable also gives a fresh mailbox
   * and semaphore, so a late result from an abandoned worker cannot satisfy a later wait.
   */
  private void restartWorkerThread() {
    if (workerThread != null) {
      close();
    }
    workerRunnable = new TaskQueueRunner<>();
    workerThread = new WorkerThread(workerRunnable);
    workerThread.start();
  }

  /**
   * Closes the current worker thread.
   */
  @Override
  public void close() {
    workerThread.close();
  }

  protected abstract T handleTimeout();
  protected abstract T handleInterruptedException(InterruptedException interrupted);

  /**
   * Runs the task with a given timeout. On timeout the result of {@link #handleTimeout()} is
   * returned.
   */
  public T runWithTimeout(final long timeoutMills, final Future<T> wrapper) {
    // A worker whose loop has ended, or that was closed after an interrupt, is replaced before the
    // task is handed over.
    if (workerThread == null || !workerThread.isAlive()) {
      restartWorkerThread();
    }

    try {
      workerRunnable.taskMailbox.put(wrapper);
    } catch (InterruptedException interrupted) {
      return handleInterruptedException(interrupted);
    }

    try {
      final boolean taskCompleted;
      try (CaptureScope throwableGuard = new CaptureScope()) {
        // A timeout of zero or less does not wait, so it succeeds only if the result is already
        // available.
        taskCompleted = workerRunnable.resultAvailable.tryAcquire(timeoutMills, TimeUnit.MILLISECONDS);
      }
      if (taskCompleted) {
        // We got a response in time, so the result is present in the result box.
        return Objects.requireNonNull(wrapper.getResult());
      } else {
        // Abandon the stuck worker thread and replace it with a new one.
        restartWorkerThread();
        return handleTimeout();
      }
    } catch (InterruptedException interrupted) {
      // Interrupted while waiting for the result: close the worker thread
      close();

      // The worker is not restarted here; the next runWithTimeout restarts it once it is no longer
      // alive.
      return handleInterruptedException(interrupted);
    }
  }
}
