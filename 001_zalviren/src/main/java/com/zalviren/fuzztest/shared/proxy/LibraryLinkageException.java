package com.zalviren.fuzztest.shared.proxy;

/** A linkage error raised while using a library. */
public class LibraryLinkageException extends Exception {
  StackTraceElement stackTraceElement;

  /**
   * Constructs a new {@code LibraryLinkageException}.
   *
   * @param e The linkage error that occured
   */
  public LibraryLinkageException(LinkageError e) {
    // Records the error's top stack frame; an error with an empty stack trace throws
    // ArrayIndexOutOfBoundsException here.
    this(e, e.getStackTrace()[0]);
  }

  public LibraryLinkageException(LinkageError e, StackTraceElement stackTraceElement) {
    super(e);
    this.stackTraceElement = stackTraceElement;
  }
}
