/*
 * License message with no fields for a key that was not found; its text asks the user to check the
 * entered key. One default sample.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseKeyNotFoundMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "The license is not found - have you entered the key correctly?";
  }
  static List<LicenseKeyNotFoundMessage> createTestInstances() {
    return Collections.singletonList(new LicenseKeyNotFoundMessage());
  }
}
