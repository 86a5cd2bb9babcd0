/*
 * A fixed-text report that the user asked for only a skeleton test for this method. With no
 * fields, one sample instance covers its only form.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** User requested to skip this test; only provide skeleton test. */
public class RequestedSkeletonTestsOnlyMessage extends LimitationMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "User requested a skeleton test for this method";
  }

  @TestingOnly
  static List<RequestedSkeletonTestsOnlyMessage> createTestInstances() {
    return Collections.singletonList(new RequestedSkeletonTestsOnlyMessage());
  }
}
