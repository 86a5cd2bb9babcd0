/*
 * Reports the Spring profiles chosen as active, kept as one string formatted by the caller.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class SpringActiveProfilesSelectorMessage extends ProgressInfoMessage {
  public final String activeProfiles;

  public SpringActiveProfilesSelectorMessage(@JsonProperty("activeProfiles") String activeProfiles) {
    this.activeProfiles = activeProfiles;
  }

  @Override
  public @JsonIgnore String getMessage() {
    // The string is inserted as given, so for "profile" the text is "Selected active Spring
    // profiles: profile". No joining or ordering happens here.
    return "Selected active Spring profiles: " + activeProfiles;
  }

  @TestingOnly
  static List<SpringActiveProfilesSelectorMessage> createTestInstances() {
    return Collections.singletonList(new SpringActiveProfilesSelectorMessage("profile"));
  }
}
