/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.NlsContexts (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks texts shown to the user. */
public final class NlsContexts {
  private NlsContexts() {
  }

  /** A dialog title. */
  @Retention(RetentionPolicy.CLASS)
  public @interface DialogTitle {
  }

  /** A progress title. */
  @Retention(RetentionPolicy.CLASS)
  public @interface ProgressTitle {
  }

  /** A label. */
  @Retention(RetentionPolicy.CLASS)
  public @interface Label {
  }
}
