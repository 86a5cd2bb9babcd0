package com.zalviren.cover.cancellation;

import com.zalviren.cover.commons.cancel.Cancellable2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the threads that are part of a cancellable operation and allows
 * them to all be cancelled together using {@link Cancellable2#cancel}.
 */
public final class ThreadCanceller implements Cancellable2 {

  /**
   * Guards the thread list, so cancel sees a consistent list.
   */
  private final Object lock = new Object();

  private final List<Thread> threads = new ArrayList<>();

  /**
   * Interrupts all the threads which this object stores.
   *
   * This function may be called more than once.
   */
  @Override
  public final void cancel() {
    synchronized (lock) {
      for (Thread thread : threads) {
        // Only sets the interrupt flag; a thread that never checks it keeps running. Threads stay
        // in the list, so later calls interrupt them again.
        thread.interrupt();
      }
    }
  }

}
