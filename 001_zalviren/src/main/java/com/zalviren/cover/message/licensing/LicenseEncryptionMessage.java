/*
 * Reports a failure to encrypt license-file data, recording the Java version string given by the
 * caller.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Indicates that there was a failure encrypting data for the license. */
public class LicenseEncryptionMessage extends LicenseMessage {

  /**
   * Kept for serialization only; getMessage does not include it.
   */
  public final String javaVersion;

  public LicenseEncryptionMessage(@JsonProperty("javaVersion") String javaVersion) {
    this.javaVersion = javaVersion;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Failed to encrypt data for licensefile.";
  }

  static List<LicenseEncryptionMessage> createTestInstances() {
    return Collections.singletonList(new LicenseEncryptionMessage("1.8.0_144"));
  }
}
