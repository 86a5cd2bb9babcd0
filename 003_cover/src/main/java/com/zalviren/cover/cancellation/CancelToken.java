package com.zalviren.cover.cancellation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Tracks the threads working on a task and interrupts them when the task is cancelled.
 */
public final class CancelToken implements CancelHandler {
  private boolean cancelled = false;
  private final Object lock = new Object();
  private final List<Thread> threads = new ArrayList<>();
  
  /**
   * Keeps the current thread registered for interruption until closed.
   */
  public final class Registration implements AutoCloseable {
    private CancelToken owner;

    /**
     * Only built inside register while lock is held, and that lock guards threads.
     */
    private Registration() {
      this.owner = CancelToken.this;
      CancelToken.this.threads.add(Thread.currentThread());
    }
    
    @Override
    public final void close() {
      Thread thread = Thread.currentThread();
      synchronized (owner.lock) {
        // Removes one occurrence, so a thread registered twice stays listed until it is closed
        // twice.
        owner.threads.remove(thread);
      }
      // `interrupted` clears the thread interrupt state
      Thread.interrupted();
    }
  }

  @Override
  public final void cancel() {
    synchronized (lock) {
      // Set under the same lock as register, so no thread can register after the interrupts go
      // out.
      cancelled = true;
      for (Thread thread : threads) {
        thread.interrupt();
      }
    }
  }

  public final Registration register() {
    synchronized (lock) {
      if (cancelled) {
        throw new CancellationException();
      }
      return new Registration();
    }
  }
}
