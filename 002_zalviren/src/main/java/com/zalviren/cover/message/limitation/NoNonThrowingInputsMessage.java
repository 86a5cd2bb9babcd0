/*
 * Reports that every generated test threw a trivial exception, storing one such exception as the
 * cause, which Jackson restores from "cause". getMessage appends the cause's class name, as
 * returned by getCauseClassName, rather than its message text.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** All generated tests threw trivial exceptions. */
public class NoNonThrowingInputsMessage extends LimitationMessage {
  /** Constructor used by Jackson. */
  @JsonCreator
  public NoNonThrowingInputsMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "No generated test that does not throw a trivial exception: " + getCauseClassName();
  }

  @TestingOnly
  static List<NoNonThrowingInputsMessage> createTestInstances() {
    // A NullPointerException without a message is enough here, because only its class name appears
    // in the text.
    NullPointerException e = new NullPointerException();
    return Collections.singletonList(new NoNonThrowingInputsMessage(e));
  }
}
