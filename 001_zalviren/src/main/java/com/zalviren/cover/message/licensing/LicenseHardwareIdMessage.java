package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Message representing the case when the hardware id of a computer no longer matches the
 * hardware id of the license.
 */
public class LicenseHardwareIdMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    // Points the user to "dcover activate" as the way to recover from a hardware id mismatch.
    return "Computer hardware has changed or the license does not belong to this computer. "
        + "Please reactivate your license using 'dcover activate'";
  }

  static List<LicenseHardwareIdMessage> createTestInstances() {
    return Collections.singletonList(new LicenseHardwareIdMessage());
  }
}
