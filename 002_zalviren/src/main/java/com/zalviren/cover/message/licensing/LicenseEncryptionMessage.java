/*
 * Reports a failure to encrypt data for the license file. It records the Java version string in
 * effect so the JSON form carries it, while the fixed message text is excluded from JSON.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class LicenseEncryptionMessage extends LicenseMessage {
  public final String javaVersion;

  public LicenseEncryptionMessage(@JsonProperty("javaVersion") String javaVersion) {
    this.javaVersion = javaVersion;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Failed to encrypt data for licensefile.";
  }

  @TestingOnly
  static List<LicenseEncryptionMessage> createTestInstances() {
    return Collections.singletonList(new LicenseEncryptionMessage("1.8.0_144"));
  }
}
