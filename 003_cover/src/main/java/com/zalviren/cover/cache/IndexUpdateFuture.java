/*
 * Adapts an IndexUpdater to the Future interface, with the index directory as the result. The
 * future becomes done when getDirectory sees the updater finish without an earlier cancel, or it
 * becomes cancelled through cancel, which closes the updater and runs the onDone callback. The
 * untimed get blocks the same way getDirectory does, and the timed get is unsupported.
 */
package com.zalviren.cover.cache;

import com.zalviren.cover.support.ClassPath;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.index.IndexClosedException;
import com.zalviren.index.IndexUpdater;

import java.io.Closeable;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class IndexUpdateFuture implements Closeable, Future {

  private static final Logger logger = LogSupport.getLogger(IndexUpdateFuture.class);
  private final IndexUpdater updater;
  private final Path directory;
  /**
   * Both flags are volatile so that isDone, isCancelled and isReady can read them without taking
   * the lock.
   */
  private volatile boolean cancelled = false;
  private volatile boolean done = false;
  private final Object lock = new Object();
  private final Runnable onDone;

  public IndexUpdateFuture(final Path directory, final Runnable onDone, final IndexUpdater updater) {
    this.directory = directory;
    this.onDone = onDone;
    this.updater = updater;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // The check and the set happen together under the lock, so only the first cancel proceeds. If
    // updater.close throws UncheckedIOException, false is returned, but cancelled stays true and
    // onDone still runs in finally.
    synchronized (lock) {
      if (done || isCancelled()) {
        return false;
      }

      cancelled = true;
    }

    try {
      updater.close();
    } catch (UncheckedIOException ex) {
      final String message = Messages.exceptions_failed_to_cancel_index_updater;
      return false;
    } finally {
      onDone.run();
    }

    return true;
  }

  @Override
  public void close() {
    // Closes the updater without marking the future cancelled or running onDone.
    updater.close();
  }

  public final Path getDirectory() {
    try {
      // Blocks until the updater finishes. An IndexClosedException is rethrown as a
      // CancellationException that carries it as the cause.
      updater.awaitCompletion();
    } catch (IndexClosedException ex) {
      final String message = Messages.exceptions_index_closed_while_getting_directory;
      final CancellationException cancellationException =
          new CancellationException();

      cancellationException.initCause(ex);
      throw cancellationException;
    }
    synchronized (lock) {
      // done is set only when no cancel came first, so a racing cancel keeps the future in the
      // cancelled state.
      if (!cancelled) {
        done = true;
      }
    }
    return directory;
  }

  public final IndexUpdater getUpdater() {
    return updater;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  public final boolean isReady() {
    // isDone is also true after a cancel, so readiness additionally requires the future not to be
    // cancelled.
    if (isDone() && !isCancelled()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isDone() {
    return (done || isCancelled()) ? true : false;
  }

  @Override
  public Object get(long timeout, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object get() {
    // Blocks in the same way as getDirectory and returns the directory.
    return getDirectory();
  }

  public final void setClasspath(final ClassPath classPath) {
    updater.setClasspath(classPath);
  }

  public final void startUpdate() {
    updater.startUpdate();
  }
}
