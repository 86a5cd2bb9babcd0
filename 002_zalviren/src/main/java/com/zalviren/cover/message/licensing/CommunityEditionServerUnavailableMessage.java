/*
 * Reports that the request for a CE license failed, attaching the failure as this message's cause.
 * The message text is fixed and kept out of JSON, while the cause is read back through the "cause"
 * property.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class CommunityEditionServerUnavailableMessage extends LicenseMessage {

  public CommunityEditionServerUnavailableMessage(@JsonProperty("cause") @Nullable Throwable t) {
    initCause(t);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "GET request for a CE license has failed";
  }

  @TestingOnly
  static List<CommunityEditionServerUnavailableMessage> createTestInstances() {
    // Builds one instance with a cause and one with a null cause, so tests cover both shapes of
    // the constructor.
    return Arrays.asList(
        new CommunityEditionServerUnavailableMessage(new RuntimeException("dummy value")),
        new CommunityEditionServerUnavailableMessage(null));
  }
}
