/*
 * Reports that the local license file failed verification. Its path is kept in a final field
 * serialized as licenseFilePath, and the fixed text stays out of JSON.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class LicenseVerificationMessage extends LicenseMessage {
  public final String licenseFilePath;

  /**
   * The parameter name differs from the field, but Jackson binds by the annotated property name
   * licenseFilePath, so the two stay linked; null is allowed.
   */
  public LicenseVerificationMessage(@JsonProperty("licenseFilePath") @Nullable String licenseFile) {
    licenseFilePath = licenseFile;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "The local license file cannot be verified.";
  }

  @TestingOnly
  static List<LicenseVerificationMessage> createTestInstances() {
    return Collections.singletonList(new LicenseVerificationMessage("/path/to/nowhere"));
  }
}
