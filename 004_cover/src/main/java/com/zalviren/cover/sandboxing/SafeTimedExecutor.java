/*
 * Runs a callable on a worker thread with a time limit and lets the exception handler turn
 * failures into a result. The executor is closed when run returns.
 */
package com.zalviren.cover.sandboxing;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

public class SafeTimedExecutor {
  static public<ReturnType>
  ReturnType run(
      long timeoutMillis,
      Callable<ReturnType> runnable,
      ExceptionHandler<ReturnType> exceptionHandler,
      ReturnType defaultValue
  ) {
    try (var executor = new TimedCallableExecutor<ReturnType>()) {

      Callable<ReturnType> task =
        () -> {
          try {
            return executor.runWithTimeout(timeoutMillis, runnable::call);
          } catch (TimeoutException e) {
            // Replaces the bare timeout with one whose message is the limit in seconds, to three
            // decimals; for example, 1500 ms gives 1.500.
            throw new TimeoutException(String.format(
              "%.3f",(timeoutMillis/1000.0)));
          }
        };
      ReturnType result = exceptionHandler.run(task, defaultValue);

      return result;
    }
  }
}
