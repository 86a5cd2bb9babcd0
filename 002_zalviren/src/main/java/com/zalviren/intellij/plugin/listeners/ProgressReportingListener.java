/*
 * Mirrors test generation events onto an IntelliJ progress indicator, which the constructor
 * switches to determinate mode. Analysis results show their source text on the second line.
 * Progress updates set the main text, the status name unless it is UNKNOWN, and the fraction.
 */
package com.zalviren.intellij.plugin.listeners;

import com.zalviren.combiner.progress.ProgressUpdate;
import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.events.GenerationStatus;
import com.zalviren.cover.events.TestGenerationListener;
import com.intellij.openapi.progress.ProgressIndicator;

public final class ProgressReportingListener implements TestGenerationListener {

  private final ProgressIndicator indicator;

  public ProgressReportingListener(final ProgressIndicator indicator) {
    this.indicator = indicator;
    this.indicator.setIndeterminate(false);
  }

  @Override
  public final void onAnalysisResult(final AnalyzerResult testResult) {
    indicator.setText2(testResult.getSourceText());
  }

  @Override
  public final void onItem(final ProgressUpdate update) {
    indicator.setText(update.text);
    if (update.status != GenerationStatus.UNKNOWN) {
      indicator.setText2(update.status.name());
    }
    // Percent maps to a 0–1 fraction, e.g. 40 gives 0.4; zero or negative leaves the previous
    // fraction in place.
    if (update.percent > 0) {
      indicator.setFraction(update.percent / 100.0);
    }
  }
}
