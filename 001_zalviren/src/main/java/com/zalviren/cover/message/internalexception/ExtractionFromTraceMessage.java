/*
 * Reports an internal failure to extract inputs from a recorded execution trace at a given
 * invocation index, with an optional cause; getMessage always prints the index.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class ExtractionFromTraceMessage extends InternalMessage {

  public final int invocationIndex;

  public ExtractionFromTraceMessage(@JsonProperty("invocationIndex") int invocationIndex,
      @Nullable @JsonProperty("cause") Throwable cause) {
    this.invocationIndex = invocationIndex;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The cause text is appended after a comma only when getCauseNameAndMessage returns non-null,
    // so the test instance with a null cause ends at the index.
    return "Failed to extract inputs from recorded execution trace: invocationIndex="
        + invocationIndex
        + (getCauseNameAndMessage() != null ? (", " + getCauseNameAndMessage()) : "");
  }

  static List<ExtractionFromTraceMessage> createTestInstances() {
    return Arrays.asList(
        new ExtractionFromTraceMessage(783473, new NullPointerException()),
        new ExtractionFromTraceMessage(783473, null));
  }
}
