/*
 * Reports that the current license edition does not allow offline mode. It carries the edition
 * name and the offline directory as mutable public fields, which Jackson maps by their annotated
 * names.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class OfflineModeNotSupportedMessage extends LicenseMessage {
  public String licenceEdition;
  public String offlineLicenseDirectory;

  /**
   * Unlike the other path-carrying messages, neither parameter is marked nullable; both values are
   * stored as given, and the fixed text mentions neither.
   */
  public OfflineModeNotSupportedMessage(
      @JsonProperty("licenceEdition") String licenceEdition,
      @JsonProperty("offlineLicenseDirectory") String offlineLicenseDirectory) {
    this.licenceEdition = licenceEdition;
    this.offlineLicenseDirectory = offlineLicenseDirectory;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "This license does not support offline mode, delete the offline license directory";
  }

  @TestingOnly
  static List<OfflineModeNotSupportedMessage> createTestInstances() {
    return Collections.singletonList(
        new OfflineModeNotSupportedMessage("Community Edition", "~/.diffblue/offline"));
  }
}
