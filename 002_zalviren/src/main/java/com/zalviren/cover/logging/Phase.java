/*
 * Lists the high-level phases of a run, each paired with the display label that getPhaseByLabel
 * maps back to its constant.
 */
package com.zalviren.cover.logging;

import javax.annotation.Nullable;

/** High-level phases, each with a display label. */
public enum Phase {
  LICENSING_PHASE("Licensing"),
  CLEANING_PHASE("Cleaning"),
  COMBINING_PHASE("Combining"),
  CREATING_PHASE("Creating"),
  ENVIRONMENT_CHECKS_PHASE("Checking"),
  MESSAGING_PHASE("Messaging"),
  OPTIMIZING_PHASE("Optimizing"),
  PREPARING_PHASE("Preparing"),
  REFACTORING_PHASE("Refactoring"),
  REPORTING_PHASE("Reporting"),
  UPLOADING_PHASE("Uploading"),
  VALIDATING_PHASE("Validating"),
  MEASURING_PHASE("Measuring"),
  WAITING_PHASE("Waiting");

  public final String label;

  Phase(String label) {
    this.label = label;
  }

  public static @Nullable Phase getPhaseByLabel(String label) {
    // Linear scan with an exact, case-sensitive match: "Waiting" returns WAITING_PHASE, while
    // "waiting" or a null label returns null.
    for (Phase phase : values()) {
      if (phase.label.equals(label)) {
        return phase;
      }
    }
    return null;
  }
}
