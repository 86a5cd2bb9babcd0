package com.zalviren.formatting;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.message.BaseMessage;

/**
 * Turns a message about a class under test into the text of a comment placed in a written test
 * source (implemented by {@code ExceptionFormatter}).
 */
public interface TestCommentFormatter {

  /**
   * The full, possibly multi-line, comment text for {@code message} about {@code methodGroup}.
   */
  String formatAllMultiLineForTestSourceComment(BaseMessage message, ClassUnderTest methodGroup);
}
