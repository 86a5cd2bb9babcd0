/*
 * Reports a component missing from the Spring application context. It holds only an optional
 * cause, whose name and message make up the text.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** Could not find component in the application context. Cause message with details if any. */
public class MissingSpringComponentMessage extends LimitationMessage {
  @JsonCreator
  public MissingSpringComponentMessage(@JsonProperty("cause") @Nullable Throwable cause) {
    // Null is accepted here, and getMessage still relies on getCauseNameAndMessage to describe
    // whatever was attached.
    this.initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Missing Spring component. Cause: " + getCauseNameAndMessage();
  }

  @TestingOnly
  static List<MissingSpringComponentMessage> createTestInstances() {
    // The samples cover a cause with no message text and no cause at all.
    return Arrays.asList(
        new MissingSpringComponentMessage(new NullPointerException()),
        new MissingSpringComponentMessage(null));
  }
}
