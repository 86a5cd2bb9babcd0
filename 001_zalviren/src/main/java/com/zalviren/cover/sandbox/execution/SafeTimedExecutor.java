/*
 * Runs a callable on a new TimedCallableExecutor worker under a time limit, passing the whole
 * attempt through the given ExceptionHandler, which decides whether a failure yields the fallback.
 * The caller's MDC map is copied first and reapplied inside the guarded lambda before the timed
 * call, and the executor is closed when run returns.
 */
package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.OutOfMemoryMessage;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.slf4j.MDC;

public class SafeTimedExecutor {

  public static <ReturnType> ReturnType run(
      final long timeoutMillis,
      final Callable<ReturnType> callable,
      final ExceptionHandler<ReturnType> guard,
      @Nullable final ReturnType fallback
  ) {
    try (TimedCallableExecutor<ReturnType> executor = new TimedCallableExecutor<>()) {
      final Map<String, String> contextMap = MDC.getCopyOfContextMap();

      return guard.run(() -> {
        try {
          if (contextMap != null) {
            MDC.setContextMap(contextMap);
          }
          return executor.runWithTimeout(timeoutMillis, callable::call);
        } catch (TimeoutException timeout) {
          // The message is the limit in seconds to three decimals, so 1500 ms gives "1.500".
          throw new TimeoutException(String.format("%.3f", timeoutMillis / 1000.0));
        } catch (OutOfMemoryError outOfMemory) {
          throw new BaseException(new OutOfMemoryMessage(outOfMemory));
        }
      }, fallback);
    }
  }
}
