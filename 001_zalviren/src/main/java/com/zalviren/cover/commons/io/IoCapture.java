package com.zalviren.cover.commons.io;

import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

/**
 * Utility for capturing user code input-output according to some process.
 */
public interface IoCapture extends UserCodeIOCaptureHandle {

  /*
   * Static utilities
   */

  public static IoCapture create() {
    // Each call replaces System.out and System.err until the returned capture is closed.
    return new StreamCapture();
  }

}
