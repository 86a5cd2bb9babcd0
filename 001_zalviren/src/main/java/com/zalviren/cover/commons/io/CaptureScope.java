package com.zalviren.cover.commons.io;

/**
 * Utility class for silencing system-out and system-err within a scope. The previous setting is
 * captured and then restored using a try-with-resource pattern.
 */
public final class CaptureScope implements AutoCloseable {
  private final boolean wasEnabled;

  public CaptureScope() {
    // Nested scopes get false here, so only the outermost scope re-enables on close.
    this.wasEnabled = StdStreams.INSTANCE.disable();
  }

  /*
   * Scoped facet
   */

  @Override
  public final void close() {
    // Only re-enable if the streams were enabled on entry
    if (wasEnabled) {
      StdStreams.INSTANCE.enable();
    }
  }
}
