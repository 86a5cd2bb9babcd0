package com.zalviren.fuzztest.shared.proxy;

/**
 * What code in the isolation class loader may ask of the host side: console capture while it runs
 * user code, and loggers.
 */
public interface ReverseProxyAbstractFactory {

  /**
   * Starts capturing the console output of user code until the returned handle is closed.
   */
  UserCodeIOCaptureHandle captureUserCodeIO();

  /**
   * @param cls the class the logger is named after
   */
  LoggerProxy createLogger(Class<?> cls);
}
