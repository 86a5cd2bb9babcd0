/*
 * Has no fields and returns a fixed notice that a depth value was rejected. The notice counts 0 as
 * allowed.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class PatchPlusInvalidDepthMessage extends ProgressInfoMessage {
  @Override
  public @JsonIgnore String getMessage() {
    return "Depth should be a positive number (including 0)";
  }

  @TestingOnly
  static List<PatchPlusInvalidDepthMessage> createTestInstances() {
    return Collections.singletonList(new PatchPlusInvalidDepthMessage());
  }
}
