package com.zalviren.cover.analysis;

import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * A {@code Spliterator} that represents the results of an analysis operation.
 *
 * @see AnalysisEngine
 * @see AnalysisResult
 */
public abstract class AnalysisResultSpliterator
    implements AutoCloseable, Spliterator<AnalysisResult> {

  @Override
  public abstract boolean tryAdvance(Consumer<? super AnalysisResult> action);

  @Override
  public abstract void close();

  /** Runs the given action. */
  public void runAction(Runnable action) {
    // Runs on the calling thread. Subclasses may override it to run the action elsewhere.
    action.run();
  }

  /** Splitting is not supported. */
  @Override
  public Spliterator<AnalysisResult> trySplit() {
    // Returning null makes streams over this run sequentially only.
    return null;
  }

  @Override
  public int characteristics() {
    // SIZED is not claimed, so the estimate below is only a hint.
    return NONNULL | DISTINCT | Spliterator.IMMUTABLE;
  }

  @Override
  public long estimateSize() {
    // A fixed guess of one result, whatever the actual count.
    return 1;
  }
}
