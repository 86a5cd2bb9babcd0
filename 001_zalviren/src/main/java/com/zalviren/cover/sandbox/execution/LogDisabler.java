package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.commons.io.CaptureScope;
import com.zalviren.cover.logging.LogSupport;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.slf4j.Logger;

/**
 * Tries to disable user code logging from within sandbox. No complete defense against user
 * enabling logging programmatically. Currently only does {@code Log4j} and {@code Log4j2}.
 *
 * <p>Logging is disabled once per class loader by removing the appenders of the root logger.
 */
public class LogDisabler {
  private static final Logger logger = LogSupport.getLogger(LogDisabler.class);

  /**
   * The single instance shares one map of handled class loaders across all calls.
   */
  private static final LogDisabler INSTANCE = new LogDisabler();

  // default initial capacity and load factor
  private WeakHashMap<ClassLoader, Boolean> disabledLogs = new WeakHashMap<>();

  private LogDisabler() {
  }

  /**
   * Repeated calls for the same loader do nothing after the first.
   */
  public static void disableLogging(final ClassLoader classLoader) {
    // Don't apply policy to log cleanup tasks
    try (TemporaryThreadDomain ignored = ExecutionContext.switchToCodeUnderOurControl()) {
      INSTANCE.disableLoggingImpl(classLoader);
    }
  }

  private void disableLoggingImpl(final ClassLoader classLoader) {
    // The loader is marked before the attempt, so a failed or partial attempt is never retried for
    // it. Weak keys let collected loaders drop out of the map.
    if (!disabledLogs.containsKey(classLoader)) {
      disabledLogs.put(classLoader, Boolean.TRUE);
      // Log4j runs before Log4j2. Each method swallows its own reflective failures, so a missing
      // library does not stop the other.
      try (CaptureScope throwableGuard = new CaptureScope()) {
        // Disable Log4J - if in classpath
        disableLog4j(classLoader);
        // Disable Log4J 2 - if present
        disableLog4j2(classLoader);
      }
    }
  }

  /**
   * With initialize set to true, the class's static initializer runs in the given loader. An
   * Exception or LinkageError there yields an empty Optional.
   */
  private Optional<Class<?>> loadClass(String clazz, ClassLoader classLoader) {
    return AbsorbLinkageErrors.run(
        () -> Optional.of(Class.forName(clazz, true, classLoader)), Optional.empty()
    );
  }

  /**
   * Use reflection to avoid compile-time dependency on a library that may or may not be
   * provided by user code.
   */
  private void disableLog4j(final ClassLoader classLoader) {
    try {
      Optional<Class<?>> logManagerClass =
          loadClass("org.apache.log4j.LogManager", classLoader);
      Optional<Class<?>> loggerClass =
          loadClass("org.apache.log4j.Logger", classLoader);

      if (!logManagerClass.isPresent() || !loggerClass.isPresent()) {
        return; // Log4j classes are not loadable here
      }
      // Find getRootLogger() method of Log4j(1) LogManager
      Method getRootLoggerMethod = logManagerClass.get().getMethod("getRootLogger");
      // Find removeAllAppenders() method of Log4j(1) Logger
      Method removeAllMethod = loggerClass.get().getMethod("removeAllAppenders");
      // Invoke getRootLogger() on LogManager
      Object rootLogger = getRootLoggerMethod.invoke(null);
      // Invoke removeAllAppenders() on Logger
      removeAllMethod.invoke(rootLogger);
    } catch (ReflectiveOperationException | IllegalArgumentException | NoClassDefFoundError ex) {
      // Log4j not usable here, nothing to disable
    }
  }

  /**
   * Use reflection to avoid compile-time dependency on a library that may or may not be
   * provided by user code.
   */
  private void disableLog4j2(final ClassLoader classLoader) {
    // The Appender class is needed only to resolve the parameter type of removeAppender.
    try {
      Optional<Class<?>> logManagerClass =
          loadClass("org.apache.logging.log4j.LogManager", classLoader);
      Optional<Class<?>> loggerClass =
          loadClass("org.apache.logging.log4j.core.Logger", classLoader);
      Optional<Class<?>> appenderClass =
          loadClass("org.apache.logging.log4j.core.Appender", classLoader);

      if (!logManagerClass.isPresent() || !loggerClass.isPresent() || !appenderClass.isPresent()) {
        return; // Log4j2 classes are not loadable here
      }
      // Find getLogger(String) method of Log4j(2) LogManager
      Method getLoggerMethod = logManagerClass.get().getMethod("getLogger", String.class);
      // Find getAppenders() method of Log4j(2) Logger
      Method getAppendersMethod = loggerClass.get().getMethod("getAppenders");
      // Find removeAppender(Appender) method of Log4j(2) Logger
      Method removeAppenderMethod =
          loggerClass.get().getMethod("removeAppender", appenderClass.get());
      // Invoke getLogger("") on LogManager
      Object rootLogger = getLoggerMethod.invoke(null, "");
      // Invoke getAppenders() on Logger
      Map<String, Object> appenders = (Map<String, Object>) getAppendersMethod.invoke(rootLogger);
      // Ensure we don't get NPE if the method returns null
      if (appenders == null) {
        appenders = new LinkedHashMap<>();
      }
      // Remove each appender
      for (Object appender : appenders.values()) {
        // Appenders are removed one at a time from the root logger obtained above.
        removeAppenderMethod.invoke(rootLogger, appender);
      }
    } catch (ReflectiveOperationException | IllegalArgumentException | NoClassDefFoundError e) {
      // Log4j2 not usable here, nothing to disable
    }
  }


}
