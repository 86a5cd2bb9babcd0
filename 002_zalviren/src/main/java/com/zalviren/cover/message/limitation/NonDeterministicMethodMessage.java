/*
 * Reports that test generation hit an exception pointing to non-deterministic behaviour. It keeps
 * that exception as the cause restored from "cause", while getMessage returns fixed text and
 * leaves the details to the cause.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.errors.DetailedException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** An exception has been thrown during test generation suggesting a non-deterministic method. */
public class NonDeterministicMethodMessage extends LimitationMessage {

  /** Constructor used by Jackson. */
  @JsonCreator
  public NonDeterministicMethodMessage(@JsonProperty("cause") Throwable e) {
    this.initCause(e);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Non deterministic test";
  }

  @TestingOnly
  static List<NonDeterministicMethodMessage> createTestInstances() {
    // The sample cause is a DetailedException with a short message and a detail string that spans
    // several lines.
    DetailedException detailedException =
        new DetailedException(
            "dummy message",
            "Failed to replay TIR\n"
                + " (at step $42) : the flux capacitor wasn't initialize\n"
                + "<dummy TIR here>");
    return Collections.singletonList(new NonDeterministicMethodMessage(detailedException));
  }
}
