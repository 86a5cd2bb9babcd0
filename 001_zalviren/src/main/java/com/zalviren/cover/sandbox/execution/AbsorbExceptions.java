package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.logging.LogSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class AbsorbExceptions {
  private static final Logger logger = LogSupport.getLogger(AbsorbExceptions.class);

  /**
   * Run the supplied operation and absorb only normal (not Error) exceptions.
   * If an Exception is thrown, return the supplied fallback value instead.
   *
   * @param operation operation to run
   * @param fallback fallback value to return if an exception is encountered
   * @return either the result of the operation, or the fallback value
   * @throws Error rethrows an Error that caused an ExecutionException
   */
  public static <ReturnType> ReturnType run(
      final Callable<ReturnType> operation,
      final ReturnType fallback
  ) {
    // Only an ExecutionException is unwrapped. An Error thrown directly by call() is not caught
    // here and reaches the caller unchanged.
    try {
      return operation.call();
    } catch (ExecutionException throwable) {
      final Throwable unwrapped =
          throwable.getCause() != null ? throwable.getCause() : throwable;
      if (unwrapped instanceof Error) {
        // Absorb non errors, but never hide Error from the caller
        throw (Error) unwrapped;
      }
    } catch (Exception ignore) {
      // Intentionally ignored. See callsites of the method.
    }
    // Reached for any Exception, including an ExecutionException wrapping a non-Error cause.
    return fallback;
  }
}
