/*
 * Reports that the offline license setup is in an invalid state. The offline directory is carried
 * in a mutable, nullable public field serialized as offlineLicenseDirectory.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class OfflineModeInvalidStateMessage extends LicenseMessage {
  public String offlineLicenseDirectory;

  public OfflineModeInvalidStateMessage(
      @JsonProperty("offlineLicenseDirectory") @Nullable String offlineLicenseDirectory) {
    this.offlineLicenseDirectory = offlineLicenseDirectory;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The fixed text tells the user to delete the offline directory and restart the IDE so the
    // license manager loads in online mode; it does not include the stored directory.
    return "Delete the offline directory, shut down and restart your IDE to load the license manager"
        + " in online mode";
  }

  @TestingOnly
  static List<OfflineModeInvalidStateMessage> createTestInstances() {
    return Collections.singletonList(new OfflineModeInvalidStateMessage("DIFFBLUE/ONLINE_DIR"));
  }
}
