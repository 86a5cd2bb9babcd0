/*
 * Reports that the license cannot be written, recording the license file path concerned;
 * getMessage returns a fixed sentence.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class LicenseReadOnlyMessage extends LicenseMessage {

  /**
   * Mutable and nullable, and not part of getMessage; the sample instance sets it to an empty
   * string.
   */
  public String licenseFilePath;

  public LicenseReadOnlyMessage(@Nullable @JsonProperty("licenseFilePath") String licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

	@Override @JsonIgnore
  public String getMessage() {
    return "The license is read-only - write permission required!";
  }

  static List<LicenseReadOnlyMessage> createTestInstances() {
    return Collections.singletonList(new LicenseReadOnlyMessage(""));
  }
}
