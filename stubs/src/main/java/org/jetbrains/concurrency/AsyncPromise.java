/*
 * Stand-in for the IntelliJ platform's org.jetbrains.concurrency.AsyncPromise (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A promise set from outside. */
public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> future = new CompletableFuture<>();

  public void setResult(T value) {
    future.complete(value);
  }

  public void setError(Throwable error) {
    future.completeExceptionally(error);
  }

  public boolean cancel() {
    return future.cancel(true);
  }

  @Override
  public T blockingGet(int timeoutMillis) throws TimeoutException, ExecutionException {
    try {
      return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }
}
