/*
 * Supplies the proxy factory's two services from this module: output capture for user code through
 * IoCapture, and per-class loggers backed by Slf4j.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.io.IoCapture;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyAbstractFactory;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

/**
 * A Spring specific wrapper for IoCapture that implements the cut off
 * API.
 *
 */
public final class ReverseProxyFactoryImpl implements ReverseProxyAbstractFactory {
  @Override
  public final UserCodeIOCaptureHandle captureUserCodeIO() {
    return IoCapture.create();
  }

  @Override
  public final LoggerProxy createLogger(final Class<?> cls) {
    // Each call builds a new wrapper around the logger for the given class.
    return Slf4jLoggerProxy.create(cls);
  }
}
