/*
 * Reports the selected active Spring profiles as one string. The same constructor serves callers
 * and Jackson, and getMessage puts fixed text in front of the stored string.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class SpringActiveProfilesSelectorMessage extends ProgressInfoMessage
{
    public final String activeProfiles;

    public SpringActiveProfilesSelectorMessage(@JsonProperty("activeProfiles") String activeProfiles)
    {
        // Stored as given. No splitting or joining happens here, so any separator comes from the
        // caller.
        this.activeProfiles = activeProfiles;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        return "Selected active Spring profiles: " + this.activeProfiles;
    }

    static List<SpringActiveProfilesSelectorMessage> createTestInstances()
    {
        return Collections.singletonList(new SpringActiveProfilesSelectorMessage("profile"));
    }
}
