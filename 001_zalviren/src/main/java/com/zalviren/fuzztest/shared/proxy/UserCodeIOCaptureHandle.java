package com.zalviren.fuzztest.shared.proxy;

/**
 * A running capture of the console output of user code. Closing it ends the capture and restores
 * the streams that were installed when it started.
 */
public interface UserCodeIOCaptureHandle extends AutoCloseable {

  @Override
  void close();
}
