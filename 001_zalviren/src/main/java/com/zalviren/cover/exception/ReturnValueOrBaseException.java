package com.zalviren.cover.exception;

import com.zalviren.cover.message.BaseMessage;

import javax.annotation.Nullable;

/**
 * The outcome of running a piece of code: either the value it returned or the
 * {@link BaseException} that describes why it failed. Exactly one of the two fields is set, except
 * that a run may return null.
 *
 * @param <T> the type of the returned value
 */
public final class ReturnValueOrBaseException<T> {

  @Nullable public final T returnValue;
  @Nullable public final BaseException exception;

  public ReturnValueOrBaseException(@Nullable T returnValue) {
    this.returnValue = returnValue;
    this.exception = null;
  }

  public ReturnValueOrBaseException(BaseException exception) {
    this.returnValue = null;
    this.exception = exception;
  }

  /**
   * @param message the message of the failure, wrapped in a new {@link BaseException}
   */
  public ReturnValueOrBaseException(BaseMessage message) {
    this(new BaseException(message));
  }
}
