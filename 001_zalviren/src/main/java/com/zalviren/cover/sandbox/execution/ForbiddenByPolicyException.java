/*
 * Wraps a BaseException as a SecurityException, reusing its message, and narrows getCause so
 * callers get that BaseException without casting.
 */
package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.exception.BaseException;

public class ForbiddenByPolicyException extends SecurityException {

  public ForbiddenByPolicyException(final BaseException cause) {
    super(cause.getMessage(), cause);
  }

  @Override
  public synchronized BaseException getCause() {
    return (BaseException) super.getCause();
  }
}
