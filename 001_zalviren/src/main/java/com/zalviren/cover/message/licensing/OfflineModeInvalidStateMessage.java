/*
 * Reports an invalid offline-mode state, recording the offline license directory and returning
 * fixed instructions to restart in online mode.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class OfflineModeInvalidStateMessage extends LicenseMessage {

  /**
   * Mutable and nullable. The instructions in getMessage do not mention it, so the directory is
   * known only from this field.
   */
  public String offlineLicenseDirectory;

  public OfflineModeInvalidStateMessage(@Nullable @JsonProperty("offlineLicenseDirectory") String offlineLicenseDirectory) {
    this.offlineLicenseDirectory = offlineLicenseDirectory;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Delete the offline directory, shut down and restart your IDE to load the license manager in online mode";
  }

  static List<OfflineModeInvalidStateMessage> createTestInstances() {
    return Collections.singletonList(new OfflineModeInvalidStateMessage("DIFFBLUE/ONLINE_DIR"));
  }
}
