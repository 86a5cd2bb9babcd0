/*
 * Records the profile names a project offers when none was picked, and Jackson fills the list from
 * the availableProfiles property. The message text is fixed and ignores the list, so an empty
 * list, as in the second test instance, still yields the same warning.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing Spring profiles selection outcomes. */
public class SpringProfilesSelectionMessage extends EnvironmentMessage {

  public final List<String> availableProfiles;

  public SpringProfilesSelectionMessage(
      @JsonProperty("availableProfiles") List<String> availableProfiles) {
    // Keeps the caller's list reference as given, without copying it.
    this.availableProfiles = availableProfiles;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "No active profiles selected but the project uses profiles";
  }

  static List<SpringProfilesSelectionMessage> createTestInstances() {
    return Arrays.asList(
        new SpringProfilesSelectionMessage(Arrays.asList("foo", "bar")),
        new SpringProfilesSelectionMessage(Collections.emptyList()));
  }
}
