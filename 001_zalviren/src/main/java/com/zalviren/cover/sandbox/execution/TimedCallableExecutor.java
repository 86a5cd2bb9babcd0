package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Executor that is used to run callables with timeout.
 */
public class TimedCallableExecutor<T> extends TimedExecutor<TimedCallableExecutor.Wrapper<T>>  {

  // This is a subclass of Future that can run any Callable<T>
  private class CallableFuture<T> extends Future<Wrapper<T>> {

    private final Callable<T> callable;

    public CallableFuture(final Callable<T> callable) {
      this.callable = callable;
    }

    @Override
    protected void executeTask() {
      try {
        T returnValue = callable.call();
        // The stored Wrapper is never null even when the callable returns null, which keeps the
        // non-null check in TimedExecutor valid.
        setResult(() -> returnValue);
      } catch (Throwable except) {
        setResult(() -> {
          throw sneakyThrow(new ExecutionException(except));
        });
      }
    }
  }

  // Used as a wrapper around values of type T that can either return a value or throw an exception.
  @FunctionalInterface
  interface Wrapper<T> {
    T get();
  }

  @Override
  protected Wrapper<T> handleTimeout() {
    return () -> {
      throw sneakyThrow(new TimeoutException());
    };
  }

  @Override
  protected Wrapper<T> handleInterruptedException(InterruptedException interrupted) {
    return () -> {
      throw sneakyThrow(interrupted);
    };
  }

  public T runWithTimeout(final long timeoutMills, final Callable<T> callable)
      throws TimeoutException {
    final CallableFuture<T> wrapper = new CallableFuture<>(callable);
    // get() either returns the value or throws the stored ExecutionException, TimeoutException or
    // InterruptedException, even though these are undeclared.
    return super.runWithTimeout(timeoutMills, wrapper).get();
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast to T is erased, so any Throwable passes unchecked. The return type lets callers
    // write "throw sneakyThrow(...)".
    throw (T) t;
  }
}
