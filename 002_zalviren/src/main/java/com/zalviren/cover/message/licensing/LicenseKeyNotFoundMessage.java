/*
 * Signals that no license was found for the entered key, using fixed text that @JsonIgnore keeps
 * out of the serialized form; the class has no fields.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseKeyNotFoundMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "The license is not found - have you entered the key correctly?";
  }

  @TestingOnly
  static List<LicenseKeyNotFoundMessage> createTestInstances() {
    return Collections.singletonList(new LicenseKeyNotFoundMessage());
  }
}
