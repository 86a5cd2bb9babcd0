package com.zalviren.fuzztest.shared.proxy;

/**
 * A logger that code in the isolation class loader calls to log through the host's logging, one
 * method per level and argument form.
 */
public interface LoggerProxy {

  void debug(String message, Throwable throwable);

  void debug(String message, Object... parameters);

  void debug(String message);

  void trace(String message, Throwable throwable);

  void trace(String message, Object... parameters);

  void trace(String message);

  void info(String message, Throwable throwable);

  void info(String message, Object... parameters);

  void info(String message);

  void warn(String message, Throwable throwable);

  void warn(String message, Object... parameters);

  void warn(String message);

  void error(String message, Throwable throwable);

  void error(String message, Object... parameters);

  void error(String message);
}
