/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.diagnostic.Logger (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.diagnostic;

/** The host's log, written to standard error. */
public class Logger {
  private final String category;

  protected Logger(String category) {
    this.category = category;
  }

  public static Logger getInstance(Class<?> c) {
    return new Logger(c.getName());
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  private void log(String level, Object message, Throwable t) {
    if ("DEBUG".equals(level) && !Boolean.getBoolean("host.debug")) {
      return;
    }
    System.err.println("[" + level + "] " + category + ": " + message);
    if (t != null && !"DEBUG".equals(level)) {
      t.printStackTrace();
    }
  }

  public void trace(String message) {
    log("DEBUG", message, null);
  }

  public void debug(String message) {
    log("DEBUG", message, null);
  }

  public void debug(String message, Throwable t) {
    log("DEBUG", message, t);
  }

  public void debug(Throwable t) {
    log("DEBUG", t, t);
  }

  public void info(String message) {
    log("INFO", message, null);
  }

  public void info(String message, Throwable t) {
    log("INFO", message, t);
  }

  public void warn(String message) {
    log("WARN", message, null);
  }

  public void warn(String message, Throwable t) {
    log("WARN", message, t);
  }

  public void warn(Throwable t) {
    log("WARN", t, t);
  }

  /** An error also goes to the host's error pool, where error reporters find it. */
  public void error(String message) {
    error(message, new Throwable(message));
  }

  public void error(Throwable t) {
    error(String.valueOf(t.getMessage()), t);
  }

  public void error(String message, Throwable t) {
    log("ERROR", message, t);
    com.intellij.diagnostic.MessagePool.getInstance().addIdeFatalMessage(
        new com.intellij.openapi.diagnostic.IdeaLoggingEvent(message, t));
  }

  public boolean isDebugEnabled() {
    return Boolean.getBoolean("host.debug");
  }
}
