/*
 * Reports that the specified build system is not available, using a flag where true means Gradle
 * and false means Maven.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class BuildSystemNotAvailableMessage extends EnvironmentMessage
{

    public final boolean gradle;

    /**
     * The JSON key for the gradle flag is buildSystem.
     */
    public BuildSystemNotAvailableMessage(@JsonProperty("buildSystem") boolean gradle)
    {
        this.gradle = gradle;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        // true gives "...not available: Gradle"; false gives "...not available: Maven".
        return "Specified build system is not available: "
            + (this.gradle ? "Gradle" : "Maven");
    }

    static List<BuildSystemNotAvailableMessage> createTestInstances()
    {
        return Arrays.asList(new BuildSystemNotAvailableMessage(true),
                new BuildSystemNotAvailableMessage(false));
    }
}
