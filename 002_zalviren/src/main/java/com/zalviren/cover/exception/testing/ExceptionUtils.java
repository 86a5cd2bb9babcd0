/*
 * Test helper that asserts the executable throws a BaseException whose message is an instance of
 * the given class, and returns that exception for further checks.
 */
package com.zalviren.cover.exception.testing;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

public class ExceptionUtils {
  public static BaseException assertThrowsWithMessage(
      Class<? extends BaseMessage> messageClass, Executable executable) {
    BaseException be = Assertions.assertThrows(BaseException.class, executable);
    // assertInstanceOf also fails when getBaseMessage returns null.
    Assertions.assertInstanceOf(messageClass, be.getBaseMessage());
    return be;
  }
}
