package com.zalviren.cover.logging;

import javax.annotation.Nullable;

/**
 * Phase defines human-readable labels for the phases of work performed by Cover.
 * These are used in messages logged.
 * Unlike many enums, these enums have string labels that don't match the enum
 * names.
 */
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

  /**
   * The label used when describing this phase in messages.
   */
  public final String label;

  /**
   * Each phase needs to be constructed with a human-readable label.
   */
  Phase(final String label) {
    this.label = label;
  }

  /**
   * Returns null when no label matches, which includes a null label. Labels differ from the
   * constant names, so valueOf cannot be used here.
   */
  @Nullable
  public static Phase getPhaseByLabel(final String label) {
    for (final Phase phase : Phase.values()) {
      if (phase.label.equals(label)) {
        return phase;
      }
    }

    return null;
  }
}
