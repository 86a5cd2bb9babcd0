package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** The method being tested was not found and the execution trace is incomplete. */
public class MethodNotInIncompleteTraceMessage extends LimitationMessage {
  /**
   * Constant text with no fields; the type alone says the trace was incomplete.
   */
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Method not in trace, but trace incomplete";
  }

  @TestingOnly
  static List<MethodNotInIncompleteTraceMessage> createTestInstances() {
    // Nothing to vary, so a single instance is enough.
    return Collections.singletonList(new MethodNotInIncompleteTraceMessage());
  }
}
