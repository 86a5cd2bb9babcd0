package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.logging.LogSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class AbsorbLinkageErrors {
  private static final Logger logger = LogSupport.getLogger(AbsorbLinkageErrors.class);

  /**
   * Run the supplied operation and absorb Exceptions and LinkageErrors.
   * If an Exception or LinkageError is thrown, return the supplied fallback
   * value instead. If an ExecutionException is caused by a non-linkage Error,
   * rethrow that Error instead of absorbing it.
   *
   * @param operation operation to run
   * @param fallback fallback value to return if an exception is encountered
   * @return either the result of the operation, or the fallback value
   * @throws Error rethrows a non-linkage Error that caused an ExecutionException
   */
  public static <ReturnType> ReturnType run(
      final Callable<ReturnType> operation,
      final ReturnType fallback
  ) {
    // A LinkageError thrown directly by call() is absorbed by the multi-catch below. Any other
    // Error thrown directly propagates unchanged.
    try {
      return operation.call();
    } catch (ExecutionException throwable) {
      final Throwable unwrapped =
          throwable.getCause() != null ? throwable.getCause() : throwable;
      // For example, a wrapped NoClassDefFoundError or IOException yields the fallback, while a
      // wrapped OutOfMemoryError is rethrown.
      if (!(unwrapped instanceof LinkageError) && !(unwrapped instanceof Exception)) {
        // Absorb only Exceptions and linkage errors, but never hide other Error from the caller
        throw (Error) unwrapped;
      }
    } catch (Exception | LinkageError ignore) {
      // Ignore errors here, the fallback is returned
    }
    return fallback;
  }
}
