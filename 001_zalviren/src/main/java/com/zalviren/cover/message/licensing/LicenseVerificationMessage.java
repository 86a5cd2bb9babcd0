/*
 * Reports that the local license file failed verification, keeping the path of that file for
 * serialization.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Message representing the case where the local license file could not be verified.
 */
public class LicenseVerificationMessage extends LicenseMessage {
  /**
   * May be null from the constructor and is left out of getMessage, which returns the same
   * sentence whatever path is held.
   */
  public final String licenseFilePath;

  public LicenseVerificationMessage(@Nullable @JsonProperty("licenseFilePath") String licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
  }

	@Override @JsonIgnore
  public String getMessage() {
    return "The local license file cannot be verified.";
  }

  static List<LicenseVerificationMessage> createTestInstances() {
    return Collections.singletonList(new LicenseVerificationMessage("/path/to/nowhere"));
  }
}
