/*
 * Reports that the project uses Spring profiles but none is active, carrying the profiles found so
 * they travel with the serialized message.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpringProfilesSelectionMessage extends EnvironmentMessage {

    public final List<String> availableProfiles;

    public SpringProfilesSelectionMessage(@JsonProperty("availableProfiles") List<String> availableProfiles) {
        this.availableProfiles = availableProfiles;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The text is fixed and does not list availableProfiles, so an empty list gives the same
        // message.
        return "No active profiles selected but the project uses profiles";
    }

    @TestingOnly
    static List<SpringProfilesSelectionMessage> createTestInstances() {
        // Covers both a two-profile list and an empty one.
        return Arrays.asList(
                new SpringProfilesSelectionMessage(Arrays.asList("foo", "bar")),
                new SpringProfilesSelectionMessage(Collections.emptyList()));
    }
}
