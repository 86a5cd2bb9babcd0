/*
 * Wraps a single on-disk index by owning its current IndexUpdateFuture and replacing that future
 * after each finished update. Queries run only when the future reports ready and return empty
 * otherwise. startUpdate starts an update on the current future once and sets updatePending. When
 * the future calls reopen through its onDone callback while an update is pending, a new updater
 * and future are opened over the same directory. The lock guards classPath, updatePending and the
 * swapping of currentFuture.
 */
package com.zalviren.cover.cache;

import com.zalviren.naming.MethodKey;
import com.zalviren.cover.support.ClassPath;
import com.zalviren.index.lookup.ClassLookup;
import com.zalviren.index.IndexChange;
import com.zalviren.index.lookup.IndexEntry;
import com.zalviren.index.IndexReader;
import com.zalviren.index.IndexUpdater;

import java.io.Closeable;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.Function;

public class IndexManager implements Closeable {

  public final URI indexUri;
  private ClassPath classPath;
  /**
   * True from startUpdate until reopen or close clears it; while set, a second update is not
   * started on the same future.
   */
  private boolean updatePending = false;
  private final Object lock = new Object();
  private IndexUpdateFuture currentFuture;

  public IndexManager(final ClassPath classPath, final URI indexUri) {
    this.classPath = classPath;
    this.indexUri = indexUri;
    // The updater is created during construction, so the index is opened as soon as the manager
    // exists.
    this.currentFuture = openIndex();
  }

  @Override
  public void close() {
    synchronized (lock) {
      updatePending = false;
      currentFuture.close();
    }
  }

  private IndexUpdateFuture openIndex() {
    // The thread context class loader is switched to this class's loader while the updater is
    // built and restored in finally, even if construction throws.
    final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      final Path path = Paths.get(indexUri);
      final IndexUpdater updater = new IndexUpdater(classPath, path.toFile());
      return new IndexUpdateFuture(path, this::reopen, updater);
    } finally {
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  /**
   * Returns empty instead of waiting when the index is not ready. The function runs while the lock
   * is held, so startUpdate, reopen and close block until it returns.
   */
  private <T> Optional<T> query(final Function<IndexReader, T> indexFunction) {
    synchronized (lock) {
      if (!currentFuture.isReady()) {
        return Optional.empty();
      }

      final IndexUpdater updater = currentFuture.getUpdater();
      return Optional.of(indexFunction.apply(new IndexReader(updater.getStore())));
    }
  }

  public final Optional<IndexEntry> lookupClass(final String className, final ClassLoader classLoader) {
    return query(index -> {
      final MethodKey key = MethodKey.parse(className);
      return new ClassLookup(index, classLoader).find(key);
    });
  }

  /**
   * Unlike the other mutators this does not take the lock; the change goes to whichever future is
   * current at that moment.
   */
  public final void addEntry(final IndexChange entry) {
    currentFuture.getUpdater().addChange(entry);
  }

  /**
   * Runs as the future's onDone callback, for example after a cancel. It does nothing once close
   * or an earlier reopen has cleared updatePending.
   */
  private void reopen() {
    synchronized (lock) {
      if (!updatePending) {
        return;
      }

      updatePending = false;
      currentFuture = openIndex();
    }
  }

  /**
   * Repeated calls while an update is pending return the same future without restarting the
   * update.
   */
  public final Future<Path> startUpdate() {
    synchronized (lock) {
      if (!updatePending) {
        currentFuture.startUpdate();
        updatePending = true;
      }

      return currentFuture;
    }
  }

  public final void setClasspath(final ClassPath classPath) {
    synchronized (lock) {
      this.classPath = classPath;
      currentFuture.setClasspath(classPath);
    }
  }

  /**
   * Returns null while not ready; otherwise getDirectory waits for the updater to finish before
   * returning the directory.
   */
  public final Path getIndexPath() {
    synchronized (lock) {
      if (!currentFuture.isReady()) {
        return null;
      }
      return currentFuture.getDirectory();
    }
  }
}
