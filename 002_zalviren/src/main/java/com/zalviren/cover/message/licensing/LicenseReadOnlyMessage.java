/*
 * Reports that the license cannot be written, carrying the affected file path in a mutable public
 * field that Jackson reads and writes as licenseFilePath.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class LicenseReadOnlyMessage extends LicenseMessage {
  public String licenseFilePath;

  /**
   * The path may be null, and the test instance uses an empty string, so consumers cannot assume a
   * usable path.
   */
  public LicenseReadOnlyMessage(@JsonProperty("licenseFilePath") @Nullable String licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "The license is read-only - write permission required!";
  }

  @TestingOnly
  static List<LicenseReadOnlyMessage> createTestInstances() {
    return Collections.singletonList(new LicenseReadOnlyMessage(""));
  }
}
