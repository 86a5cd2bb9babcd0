package com.zalviren.tir.stacktrace;

import com.zalviren.cover.logging.ExceptionLogger;
import com.zalviren.tir.types.Environment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * StackTraceFilter describes the interesting frames of a stack trace.
 */
public interface StackTraceFilter {
  /**
   * Check whether a TIR frame is interesting and if so describe it.
   *
   * @param element The stack trace frame which we want described
   * @return List of strings or an empty list representing not interesting
   */
  List<String> describeFrame(StackTraceElement element);

  /**
   * Check whether an expression from a TIR frame is interesting and if
   * so describe it.
   *
   * @param expr The expression from a stack trace frame which we may be able
   *             to describe.
   * @return List of strings or an empty list representing not interesting
   */
  List<String> describeExpression(Environment expr);

  /**
   * Descriptions are joined in frame order, and duplicates are dropped, keeping the first
   * occurrence.
   */
  default List<String> describe(Throwable e) {
    return Arrays.stream(ExceptionLogger.filterThrowableFrames(e))
        .map(this::describeFrame)
        .flatMap(Collection::stream)
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Stops at the first relevant frame; if no frames remain after filtering, the result is false.
   */
  default boolean hasRelevantFrame(Throwable e) {
    return Arrays.stream(ExceptionLogger.filterThrowableFrames(e))
        .anyMatch(this::isRelevant);
  }

  /**
   * Relevance is exactly a non-empty describeFrame result, so describe and hasRelevantFrame agree
   * with each other.
   */
  default boolean isRelevant(StackTraceElement frame) {
    return !describeFrame(frame).isEmpty();
  }

  /**
   * Describes nothing, so describe always returns an empty list and hasRelevantFrame always
   * returns false.
   */
  StackTraceFilter EMPTY = new StackTraceFilter() {
    @Override
    public final List<String> describeExpression(Environment expression) {
      return Collections.emptyList();
    }

    @Override
    public final List<String> describeFrame(StackTraceElement frame) {
      return Collections.emptyList();
    }
  };
}
