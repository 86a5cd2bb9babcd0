package com.zalviren.cover.checks;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

/**
 * Base for checks that derive facts and report progress messages through a ProgressListener.
 */
public abstract class ProgressCheck extends Rule<ProgressCheck.ProgressListener> {

  protected ProgressCheck(Dependencies dependencies) {
    super(dependencies);
  }

  /** Receives the progress messages reported for facts. */
  public interface ProgressListener {
    public void onProgressStart(Fact<?> fact, ProgressInfoMessage message);
  }
}
