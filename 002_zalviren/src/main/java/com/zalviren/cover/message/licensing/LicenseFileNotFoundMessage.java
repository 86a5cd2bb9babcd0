/*
 * Signals that the product has no license file, using fixed text excluded from JSON; it declares
 * no fields, and tests use a single instance.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseFileNotFoundMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Product is not licensed";
  }

  @TestingOnly
  static List<LicenseFileNotFoundMessage> createTestInstances() {
    return Collections.singletonList(new LicenseFileNotFoundMessage());
  }
}
