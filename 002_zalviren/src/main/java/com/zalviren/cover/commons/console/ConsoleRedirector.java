/*
 * Singleton that, when the class is first initialised, wraps the current System.out and System.err
 * in GatedPrintStreams and installs them. Because of this, enable and disable mute or unmute both
 * streams together.
 */
package com.zalviren.cover.commons.console;

import com.zalviren.cover.logging.LogConfig;

public class ConsoleRedirector {

  public static final ConsoleRedirector INSTANCE = new ConsoleRedirector();

  static {
    LogConfig.getLoggerFor(ConsoleRedirector.class);
  }

  private GatedPrintStream outStream;
  private GatedPrintStream errStream;

  private ConsoleRedirector() {
    this.outStream = new GatedPrintStream(System.out);
    System.setOut(outStream);
    this.errStream = new GatedPrintStream(System.err);
    System.setErr(errStream);
  }

  final void enable() {
    outStream.enable();
    errStream.enable();
  }

  final boolean disable() {
    // Only the out stream's state is checked; true tells the caller that this call did the muting.
    if (outStream.isEnabled()) {
      outStream.disable();
      errStream.disable();
      return true;
    }
    return false;
  }
}
