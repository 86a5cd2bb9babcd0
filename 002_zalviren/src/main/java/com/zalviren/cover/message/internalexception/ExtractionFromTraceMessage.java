/*
 * Reports that inputs could not be extracted from a recorded execution trace at a given invocation
 * index. It can also carry the exception that caused the failure.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** Extraction of Java inputs from recorded execution trace failed. */
public class ExtractionFromTraceMessage extends InternalMessage {

  public final int invocationIndex;

  public ExtractionFromTraceMessage(
          @JsonProperty("invocationIndex") int invocationIndex,
          @JsonProperty("cause") @Nullable Throwable throwable) {
    this.invocationIndex = invocationIndex;
    // The cause may be null, as the second test instance shows.
    initCause(throwable);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The cause details are appended only when getCauseNameAndMessage returns non-null, which
    // calls it twice. With index 783473 and no details the text ends invocationIndex=783473; with
    // details D it ends invocationIndex=783473, D.
    return "Failed to extract inputs from recorded execution trace: "
        + "invocationIndex=" + invocationIndex
        + ((getCauseNameAndMessage() != null) ? ", " + getCauseNameAndMessage() : "");
  }

  @TestingOnly
  static List<ExtractionFromTraceMessage> createTestInstances() {
    // One sample with a cause and one without, so both branches of getMessage are exercised.
    return Arrays.asList(new ExtractionFromTraceMessage(783473, new NullPointerException()),
        new ExtractionFromTraceMessage(783473, null));
  }
}
