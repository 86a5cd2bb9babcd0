/*
 * Has no fields, so all instances are alike. getMessage always returns "Not Detected", and the
 * class extends DetectionMessage, not ProgressInfoMessage.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** This fact was not detected. */
public class FactNotDetectedMessage extends DetectionMessage {
  @Override
  public @JsonIgnore String getMessage() {
    return "Not Detected";
  }

  @TestingOnly
  static List<FactNotDetectedMessage> createTestInstances() {
    return Collections.singletonList(new FactNotDetectedMessage());
  }
}
