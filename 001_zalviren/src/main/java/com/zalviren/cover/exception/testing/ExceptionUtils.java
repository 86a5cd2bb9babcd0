/*
 * Test helper that asserts a BaseException is thrown and that its message is of the given type,
 * then returns the exception.
 */
package com.zalviren.cover.exception.testing;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

public class ExceptionUtils {

  public static BaseException assertThrowsWithMessage(Class<? extends BaseMessage> messageType, Executable executable) {
    BaseException exception = Assertions.assertThrows(BaseException.class, executable);
    // Also fails when getBaseMessage returns null.
    Assertions.assertInstanceOf(messageType, exception.getBaseMessage());
    return exception;
  }
}
