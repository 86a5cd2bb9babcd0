package com.zalviren.combiner.progress;

import com.zalviren.cover.events.GenerationStatus;

/**
 * One step of generation progress handed to the listeners: the text to show, the status of the
 * step and the percentage done (0 to 100; zero when the step carries no percentage).
 */
public final class ProgressUpdate {

  public final String text;
  public final GenerationStatus status;
  public final int percent;

  public ProgressUpdate(final String text, final GenerationStatus status) {
    this.text = text;
    this.status = status;
    this.percent = 0;
  }

  public ProgressUpdate(final String text, final int percent) {
    this.text = text;
    this.status = GenerationStatus.UNKNOWN;
    this.percent = percent;
  }
}
