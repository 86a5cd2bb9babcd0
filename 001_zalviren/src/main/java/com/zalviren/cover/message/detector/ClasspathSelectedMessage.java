/*
 * Reports which build tool the classpath was taken from, kept as a plain string.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ClasspathSelectedMessage extends ProgressInfoMessage {

    public final String buildTool;

    public ClasspathSelectedMessage(@JsonProperty("buildTool") String buildTool) {
        this.buildTool = buildTool;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // For the sample "Maven" this reads "Selected classpath from build system Maven".
        return "Selected classpath from build system " + buildTool;
    }

    static List<ClasspathSelectedMessage> createTestInstances() {
        return Collections.singletonList(new ClasspathSelectedMessage("Maven"));
    }
}
