/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.diagnostic.IdeaLoggingEvent (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.diagnostic;

/** An error the host logged. */
public class IdeaLoggingEvent {
  private final String message;
  private final Throwable throwable;
  private final Object data;

  public IdeaLoggingEvent(String message, Throwable throwable) {
    this(message, throwable, null);
  }

  public IdeaLoggingEvent(String message, Throwable throwable, Object data) {
    this.message = message;
    this.throwable = throwable;
    this.data = data;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public String getThrowableText() {
    java.io.StringWriter w = new java.io.StringWriter();
    throwable.printStackTrace(new java.io.PrintWriter(w));
    return w.toString();
  }

  public Object getData() {
    return data;
  }
}
