/*
 * Signals an inactive license through fixed text excluded from JSON; the class has no fields of
 * its own, and tests use one instance.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseNotActiveMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "The license is not active";
  }

  @TestingOnly
  static List<LicenseNotActiveMessage> createTestInstances() {
    return Collections.singletonList(new LicenseNotActiveMessage());
  }
}
