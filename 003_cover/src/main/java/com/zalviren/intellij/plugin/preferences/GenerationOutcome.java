package com.zalviren.intellij.plugin.preferences;

import com.zalviren.phaser.PhaserStatus;

import javax.annotation.Nullable;

/**
 * How generating a test ended, and why it failed if it did.
 */
public final class GenerationOutcome {

  /** Why generating a test failed. */
  public static final class Failure {

    public final String summary;

    public final String detail;

    public Failure(final String summary, final String detail) {
      this.summary = summary;
      this.detail = detail;
    }
  }

  public final PhaserStatus status;

  /** Null unless the status is {@link PhaserStatus#ERROR}. */
  @Nullable public final Failure failure;

  public GenerationOutcome(final PhaserStatus status, @Nullable final Failure failure) {
    this.status = status;
    this.failure = failure;
  }
}
