/*
 * A fixed-text report that the method under test did not appear in the execution trace. It has no
 * fields, so its single sample instance covers its only form.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** The method being tested was not found in the trace. */
public class MethodNotInTraceMessage extends LimitationMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Method not in trace";
  }

  @TestingOnly
  static List<MethodNotInTraceMessage> createTestInstances() {
    return Collections.singletonList(new MethodNotInTraceMessage());
  }
}
