/*
 * License message with no fields, reporting that the product is unlicensed through a fixed text,
 * plus one default sample instance.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseFileNotFoundMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Product is not licensed";
  }
  static List<LicenseFileNotFoundMessage> createTestInstances() {
    return Collections.singletonList(new LicenseFileNotFoundMessage());
  }
}
