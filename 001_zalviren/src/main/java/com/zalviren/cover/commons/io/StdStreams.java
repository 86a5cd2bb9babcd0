package com.zalviren.cover.commons.io;

import com.zalviren.cover.logging.LogSupport;

import org.slf4j.Logger;

public class StdStreams {
  /**
   * Singleton instance of this class. The streams will be switchable in a scoped block using the
   * {@link #disable()} and {@link #enable()} methods.
   */
  public static final StdStreams INSTANCE = new StdStreams();

  /**
   * Initialised after INSTANCE, so the constructor must not use LOGGER.
   */
  private static final Logger LOGGER = LogSupport.getLogger(StdStreams.class);

  private SwitchablePrintStream stdoutGuard;
  private SwitchablePrintStream stderrGuard;

  /**
   * Wraps the streams current at class initialisation. Later setOut or setErr calls bypass these
   * guards.
   */
  private StdStreams() {
    this.stdoutGuard = new SwitchablePrintStream(System.out);
    System.setOut(this.stdoutGuard);

    this.stderrGuard = new SwitchablePrintStream(System.err);
    System.setErr(this.stderrGuard);
  }

  /*
   * Context driven enable/disable
   */

  final void enable() {
    this.stdoutGuard.enable();
    this.stderrGuard.enable();
  }

  final boolean disable() {
    // Only stdout's state is read. Both guards always toggle together here.
    final boolean wasEnabled = this.stdoutGuard.isEnabled();

    if (wasEnabled) {
      this.stdoutGuard.disable();
      this.stderrGuard.disable();
    }

    return wasEnabled;
  }
}
