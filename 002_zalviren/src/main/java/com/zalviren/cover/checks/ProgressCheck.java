package com.zalviren.cover.checks;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

/**
 * Base for checks that derive facts and report progress messages through a ProgressListener.
 */
public abstract class ProgressCheck extends Rule<ProgressCheck.ProgressListener> {

  protected ProgressCheck(Dependencies dependencies) {
    super(dependencies);
  }

  /** Runs the check: {@link #verify} sets every provided fact of this check. */
  @Override
  protected void apply(final FactStore store, final ProgressListener listener) {
    verify(store, listener);
  }

  /** Selects the provided facts from the facts in the store, reporting progress to the listener. */
  protected abstract void verify(FactStore store, ProgressListener listener);

  /** Receives the progress messages reported for facts. */
  public interface ProgressListener {
    public void onProgressStart(Fact<?> fact, ProgressInfoMessage message);
  }
}
