package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Callable;

/**
 * Handler to pick up exceptions thrown in a task
 *
 * @param <ReturnType> Type of return value
 */
@FunctionalInterface
public interface ExceptionHandler<ReturnType> {
  /**
   * Implementations call the task themselves, so they decide whether it runs and what is returned
   * if it throws.
   */
  ReturnType run(
    Callable<ReturnType> task,
    ReturnType defaultValue);
}
