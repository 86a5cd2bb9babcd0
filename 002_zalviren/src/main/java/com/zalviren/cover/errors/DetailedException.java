package com.zalviren.cover.errors;

/**
 * This doesn't need to have localized messages like {@link com.zalviren.cover.exception.BaseException}.
 * Rather it's the preferred exception to be used at the lowest level, i.e. wherever an exception
 * is thrown to indicate some specific error. The level could span from bash process completing with
 * non-0 exit code, up to internal code throwing an exception about something being invalid,
 * enumerate, empty, or not working properly or as per a specification or assumption.
 */
public final class DetailedException extends Exception {
  /**
   * Kept apart from the message, so getMessage() returns only the behavioural text, never the
   * detail.
   */
  private final String detail;

  /**
   * Create a new {@link DetailedException} with the specified behavioural {@code message}
   * and the technical {@code detail}.
   *
   * @param message behavioural msg, to be localised in future
   * @param detail technical details in a free-format text
   */
  public DetailedException(String message, String detail) {
    super(message);
    this.detail = detail;
  }

  /**
   * Create a new {@link DetailedException} with the specified behavioural {@code message}
   * and the technical {@code detail} and a {@code cause} of this exception.
   *
   * @param message behavioural msg, to be localised in future
   * @param detail technical details in a free-format text
   * @param cause the exception that is a cause of this exception
   */
  public DetailedException(String message, String detail, Throwable cause) {
    // The cause is chained through the superclass; the detail stays separate as in the other
    // constructor.
    super(message, cause);
    this.detail = detail;
  }

  /**
   * @return Technical details about the exception typically a free-format string of text
   */
  public final String getDetail() {
    return detail;
  }
}
