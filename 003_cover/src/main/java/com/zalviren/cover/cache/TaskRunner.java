/*
 * Collects deferred tasks, each given as a supplier of a Future and a description, and starts them
 * only inside awaitAll. At most parallelism tasks run at once, and each further task is started
 * only after one helper reports a completion. A helper thread per task waits on that task's Future
 * and passes any failure to errorHandler together with the task's description. cancelAll clears
 * the queue, cancels the started Futures in parallel and makes later submits throw
 * CancellationException.
 */
package com.zalviren.cover.cache;

import com.zalviren.cover.i18n.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.zalviren.combiner.util.ResourceReleaser;

public final class TaskRunner {
  /**
   * Parallelism value used for constructing the object.
   */
  private final int parallelism;
  /**
   * Guarded by lock and never reset, so a runner that has been cancelled cannot be reused.
   */
  private boolean cancelled = false;
  private final Object lock = new Object();
  private final BiConsumer<String, Exception> errorHandler;
  /**
   * Holds the Futures that have been started and not yet finished; helpers remove a Future when it
   * finishes, unless the runner is cancelled, so cancelAll sees the ones still running.
   */
  private final Collection<Future<?>> futures = new ArrayList<>();
  private final Queue<PendingTask> queue = new ConcurrentLinkedQueue<>();

  static final class PendingTask {
    public final Supplier<Future<?>> futureSupplier;
    public final String description;

    public PendingTask(final Supplier<Future<?>> futureSupplier, final String description) {
      this.futureSupplier = futureSupplier;
      this.description = description;
    }
  }

  public TaskRunner(final BiConsumer<String, Exception> errorHandler) {
    this(errorHandler, ResourceReleaser.defaultParallelism());
  }

  private TaskRunner(final BiConsumer<String, Exception> errorHandler, final int parallelism) {
    this.errorHandler = errorHandler;
    this.parallelism = parallelism;
  }

  /**
   * Only queues the task; the supplier is not called until awaitAll starts it.
   */
  public final void submit(final Supplier<Future<?>> futureSupplier, final String description) {
    synchronized (lock) {
      checkNotCancelled();
      queue.add(new PendingTask(futureSupplier, description));
    }
  }

  /**
   * Uses a fresh cached pool for each call and shuts it down in finally. For example, with
   * parallelism 2 and 5 tasks queued, 2 are started, submitRemaining waits for 3 completions and
   * starts one task after each, and awaitTasks then waits for the last 2, giving 5 completions in
   * all.
   */
  public final void awaitAll() {
    final ExecutorService helperService = Executors.newCachedThreadPool();
    try {
      final ExecutorCompletionService<Void> taskService = new ExecutorCompletionService<>(helperService);
      final int startCount = startTasks(taskService);
      submitRemaining(taskService);
      awaitTasks(taskService, startCount);
    } catch (ExecutionException e) {
      final Throwable cause = e.getCause();
      // A cancelled Future makes its helper's future.get throw a CancellationException, which the
      // helper does not catch; it arrives here wrapped and is rethrown unwrapped.
      if (cause instanceof CancellationException) {
        throw (CancellationException) cause;
      }
      errorHandler.accept(Messages.await_failed, e);
    } catch (InterruptedException e) {
      errorHandler.accept(Messages.await_interrupted, e);
    } finally {
      helperService.shutdown();
    }
  }

  /**
   * The flag is set and the queue cleared under the lock, so no new Future is created after this
   * point. The started Futures are then cancelled with interruption in parallel, and invokeAll
   * waits for all the cancellations to return.
   */
  public final void cancelAll() {
    synchronized (lock) {
      cancelled = true;
      queue.clear();
    }
    final Collection<Callable<Object>> cancellationTasks = new ArrayList<>();
    for (Future<?> future : futures) {
      cancellationTasks.add(() -> future.cancel(true));
    }
    final ExecutorService helperService = Executors.newCachedThreadPool();
    try {
      helperService.invokeAll(cancellationTasks);
    } catch (InterruptedException e) {
      errorHandler.accept(Messages.cancellation_interrupted, e);
    } finally {
      helperService.shutdown();
    }
  }

  private void checkNotCancelled() {
    if (cancelled) {
      throw new CancellationException();
    }
  }

  private int startTasks(final CompletionService<Void> taskService) {
    final int size = queue.size();
    // For example, with parallelism 4 and 3 tasks queued, 3 are started; with an empty queue none
    // are started and awaitAll returns at once.
    final int startCount = Math.min(parallelism, size);
    for (int i = 0; i < startCount; i++) {
      final PendingTask pendingTask = queue.remove();
      submitTask(taskService, pendingTask);
    }

    return startCount;
  }

  private void submitTask(final CompletionService<Void> taskService, final PendingTask pendingTask) {
    final Future<?> future;
    synchronized (lock) {
      // The supplier is called under the lock after the cancel check, so a Future is never created
      // once cancelAll has set the flag, and it is recorded in futures before its helper starts.
      checkNotCancelled();
      future = pendingTask.futureSupplier.get();
      futures.add(future);
    }

    taskService.submit(() -> {
      try {
        future.get();
      } catch (InterruptedException | ExecutionException e) {
        errorHandler.accept(pendingTask.description, e);
      }
      // After cancellation the finished Future is left in futures.
      synchronized (lock) {
        if (!cancelled) {
          futures.remove(future);
        }
      }

      return null;
    });
  }

  private void submitRemaining(final CompletionService<Void> taskService) throws InterruptedException {
    for (PendingTask pendingTask = queue.poll(); pendingTask != null; pendingTask = queue.poll()) {
      // Waits for one running helper to finish before starting the next task, which keeps
      // startCount tasks in flight.
      taskService.take();
      submitTask(taskService, pendingTask);
    }
  }

  private static void awaitTasks(final CompletionService<Void> taskService, final int awaitCount)
      throws InterruptedException, ExecutionException {
    for (int i = 0; i < awaitCount; i++) {
      // get rethrows a helper's failure as an ExecutionException, so waiting stops at the first
      // failed helper.
      taskService.take().get();
    }
  }
}
