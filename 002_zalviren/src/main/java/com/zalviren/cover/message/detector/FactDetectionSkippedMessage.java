/*
 * Has no fields, so all instances are alike. getMessage always returns "Skipped", and, unlike the
 * progress messages, the class extends DetectionMessage.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** The detection of this fact was skipped. */
public class FactDetectionSkippedMessage extends DetectionMessage {
  @Override
  public @JsonIgnore String getMessage() {
    return "Skipped";
  }

  @TestingOnly
  static List<FactDetectionSkippedMessage> createTestInstances() {
    return Collections.singletonList(new FactDetectionSkippedMessage());
  }
}
