/*
 * Signals that an offline license has not been activated yet. The fixed text points the user at
 * the activate command and is excluded from JSON.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class OfflineLicenseNotActivatedMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "The offline license has not been activate, run `dcover activate`";
  }

  @TestingOnly
  static List<OfflineLicenseNotActivatedMessage> createTestInstances() {
    return Collections.singletonList(new OfflineLicenseNotActivatedMessage());
  }
}
