/*
 * Iterates over at most one Invocation2. The constructor argument is returned by the first next
 * call, then the pending slot is cleared so hasNext is false; ShadowObject passes null, which
 * gives an empty iteration.
 */
package com.zalviren.cover.ris.runtime.shadow;

import java.util.Iterator;
import java.util.function.Consumer;

import javax.annotation.Nullable;

final class SingleInvocationIterator implements Iterator<Invocation2> {

  @Nullable private Invocation2 pending;

  /** Init. */
  public SingleInvocationIterator(@Nullable Invocation2 next) {
    pending = next;
  }

  @Override
  public final boolean hasNext() {
    return pending != null;
  }

  /**
   * Clearing pending here is what limits the iteration to a single element.
   */
  private Invocation2 takeNext() {
    Invocation2 next = pending;
    pending = null;
    return next;
  }

  @Override
  public final void remove() {
  }

  @Override
  public final void forEachRemaining(Consumer<? super Invocation2> action) {
    while (hasNext()) action.accept(takeNext());
  }

  @Override
  public final Invocation2 next() {
    return takeNext();
  }
}
