/*
 * Signals that the license does not match this machine's hardware. The fixed text tells the user
 * to reactivate through the command-line activate command and is excluded from JSON.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class LicenseHardwareIdMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Computer hardware has changed or the license does not belong to this computer. "
        + "Please reactivate your license using 'dcover activate'";
  }

  @TestingOnly
  static List<LicenseHardwareIdMessage> createTestInstances() {
    return Collections.singletonList(new LicenseHardwareIdMessage());
  }
}
