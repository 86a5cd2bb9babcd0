/*
 * Passes the callable and fallback value straight to the handler, which alone decides how failures
 * become a returned value.
 */
package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;

public class SafeExecutor {
  static public<ReturnType>
  ReturnType run(
      Callable<ReturnType> runnable,
      ExceptionHandler<ReturnType> exceptionHandler,
      ReturnType defaultValue
  ) {
    return exceptionHandler.run(runnable, defaultValue);
  }
}
