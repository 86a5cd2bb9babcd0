package com.zalviren.fuzztest.shared;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A fair read/write lock: class loading takes the shared read side, and an exclusive holder blocks
 * it. Because the lock is fair, a waiting writer also holds back new readers.
 */
public class ClassLoadingCriticalSection {

  /**
   * Used as a lock to prevent many threads from defining the same classes at the same time.
   */
  private static final ReadWriteLock classLoadingLock = new ReentrantReadWriteLock(true);

  public static CriticalSection acquireClassLoadingLock() {
    classLoadingLock.readLock().lock();
    // The returned section releases one read hold; it must be called exactly once, on the thread
    // that acquired it.
    return () -> classLoadingLock.readLock().unlock();
  }

  /**
   * Returns false on timeout. An interrupt is rethrown as is, without wrapping.
   */
  public static boolean tryAcquireExclusiveClassLoadingLock(long timeoutMillis)
      throws InterruptedException {
    try {
      return classLoadingLock.writeLock().tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      throw uncheckedThrow(e);
    }
  }

  /**
   * Only the thread holding the write lock may call this; any other thread gets
   * IllegalMonitorStateException.
   */
  public static void releaseExclusiveClassLoadingLock() {
    classLoadingLock.writeLock().unlock();
  }

  /**
   * Unchecked cast so the compiler lets a checked exception escape; the method never returns
   * normally.
   */
  private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable e) throws T {
    throw (T) e;
  }
}
