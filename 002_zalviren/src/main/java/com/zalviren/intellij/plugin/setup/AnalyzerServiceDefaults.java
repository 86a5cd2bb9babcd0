package com.zalviren.intellij.plugin.setup;

import java.time.Duration;

/** Defaults of the analyzer service that the plug-in starts for a generation run. */
public final class AnalyzerServiceDefaults {

  /** How long the analyzer service may stay unused before it stops itself. */
  public static final Duration IDLE_TIMEOUT = Duration.ofMinutes(30);

  private AnalyzerServiceDefaults() {
  }
}
