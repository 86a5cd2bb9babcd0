/*
 * Has no fields, so all instances are alike. getMessage always returns "Not Supplied", and the
 * class sits under DetectionMessage beside the other fact results.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** The user did not supply a value for this fact. */
public class FactNotUserSuppliedMessage extends DetectionMessage {
  @Override
  public @JsonIgnore String getMessage() {
    return "Not Supplied";
  }

  @TestingOnly
  static List<FactNotUserSuppliedMessage> createTestInstances() {
    return Collections.singletonList(new FactNotUserSuppliedMessage());
  }
}
