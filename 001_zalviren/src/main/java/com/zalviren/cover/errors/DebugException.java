package com.zalviren.cover.errors;

/**
 * This exception class carries a user friendly message together with a
 * separate {@link #getDebugMessage() debug message}, and optionally the
 * {@link Throwable cause exception}. This class allows the user to decide
 * which type of message to use and how to report it.
 */
public final class DebugException extends Exception {
  /**
   * Kept apart from the exception message so callers can choose which text to show. It may be
   * null, because neither constructor checks it.
   */
  private final String debugMessage;

  /**
   * @param message      user friendly message.
   * @param debugMessage for debugging.
   */
  public DebugException(final String message, final String debugMessage) {
    super(message);
    this.debugMessage = debugMessage;
  }

  /**
   * @param message      user friendly message.
   * @param debugMessage for debugging.
   * @param cause        causes this exception.
   */
  public DebugException(final String message,
                        final String debugMessage,
                        final Throwable cause) {
    super(message, cause);
    this.debugMessage = debugMessage;
  }

  /**
   * getMessage() returns only the user friendly text; this returns the debug text exactly as it
   * was given.
   */
  public String getDebugMessage() {
    return debugMessage;
  }
}
