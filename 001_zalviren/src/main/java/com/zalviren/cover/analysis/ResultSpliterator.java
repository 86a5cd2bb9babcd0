/*
 * Abstract result stream for an analysis engine: subclasses supply tryAdvance and close, while
 * this base never splits and reports fixed characteristics and a size estimate.
 */
package com.zalviren.cover.analysis;

import java.util.Spliterator;
import java.util.function.Consumer;

/** Spliterator providing access to the results produced by an AnalysisEngine. */
public abstract class ResultSpliterator
    implements AutoCloseable, Spliterator<AnalysisResult> {

  @Override
  public abstract boolean tryAdvance(Consumer<? super AnalysisResult> action);

  @Override
  public abstract void close();

  /** Runs the given action. */
  public void runAction(Runnable action) {
    action.run();
  }

  @Override
  public Spliterator<AnalysisResult> trySplit() {
    // Null means the spliterator never splits, so results are consumed sequentially.
    return null;
  }

  @Override
  public int characteristics() {
    return Spliterator.DISTINCT
        | Spliterator.NONNULL
        | Spliterator.IMMUTABLE;
  }

  @Override
  public long estimateSize() {
    // Fixed estimate, whatever the subclass actually emits.
    return 1;
  }
}
