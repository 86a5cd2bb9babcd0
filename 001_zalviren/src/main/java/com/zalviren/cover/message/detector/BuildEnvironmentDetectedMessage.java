/*
 * Reports the detected build system by name, which getMessage appends after a fixed prefix.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class BuildEnvironmentDetectedMessage extends ProgressInfoMessage {

    public final String buildSystem;

    public BuildEnvironmentDetectedMessage(@JsonProperty("buildSystem") String buildSystem) {
        this.buildSystem = buildSystem;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // For the sample "foo" this reads "Detected build system: foo".
        return "Detected build system: " + buildSystem;
    }

    static List<BuildEnvironmentDetectedMessage> createTestInstances() {
        return Collections.singletonList(new BuildEnvironmentDetectedMessage("foo"));
    }
}
