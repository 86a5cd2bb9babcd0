package com.zalviren.cover.sandboxing;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Results are stored as lambdas so that exceptions from the worker are thrown on the caller's
 * thread when get() is called.
 */
public class TimedCallableExecutor<T> extends TimedExecutor<TimedCallableExecutor.Wrapper<T>> {
  @FunctionalInterface
  interface Wrapper<T> {
    T get() throws InterruptedException, ExecutionException, TimeoutException;
  }

  private class CallableFuture<T> extends TimedExecutor.Future<Wrapper<T>> {
    private final Callable<T> callable;

    public CallableFuture(Callable<T> callable) {
      this.callable = callable;
    }

    @Override
    protected void executeTask() {
      try {
        T result = callable.call();
        // The wrapper is non-null even for a null result, so the non-null assertion in
        // runWithTimeout holds.
        setResult(() -> result);
      } catch (Throwable e) {
        setResult(() -> {
          throw new ExecutionException(e);});
      }
    }
  }

  @Override
  protected Wrapper<T> handleTimeout() {
    // The timeout wrapper throws a TimeoutException without a message.
    return () -> {throw new TimeoutException();};
  }

  @Override
  protected Wrapper<T> handleInterruptedException(InterruptedException e) {
    return () -> {throw e;};
  }

  /**
   * Runs the callable on the worker thread. The result is wrapped so that
   * the exceptions of the callable, a timeout or an interruption are
   * re-thrown here as checked exceptions.
   *
   * @param timeoutMillis timeout for the whole operation
   * @param callable      the task to perform with a return value
   * @return the result of the callable
   * @throws ExecutionException   any exception thrown by the callable
   * @throws TimeoutException     if the timeout expires
   * @throws InterruptedException if the thread is interrupted
   */
  public T runWithTimeout(long timeoutMillis, Callable<T> callable)
      throws InterruptedException, ExecutionException, TimeoutException {
    return super.runWithTimeout(timeoutMillis, new CallableFuture<T>(callable)).get();
  }
}
