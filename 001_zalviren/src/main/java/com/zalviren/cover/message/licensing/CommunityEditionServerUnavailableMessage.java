/*
 * Reports that the GET request for a community-edition license failed, with an optional cause; the
 * message text stays fixed.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class CommunityEditionServerUnavailableMessage extends LicenseMessage {

  /**
   * The cause may be null, as in the second test instance; getMessage is the same either way.
   */
  public CommunityEditionServerUnavailableMessage(@Nullable @JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "GET request for a CE license has failed";
  }

  static List<CommunityEditionServerUnavailableMessage> createTestInstances() {
    return Arrays.asList(
        new CommunityEditionServerUnavailableMessage(new RuntimeException("dummy value")),
        new CommunityEditionServerUnavailableMessage(null)
    );
  }
}
