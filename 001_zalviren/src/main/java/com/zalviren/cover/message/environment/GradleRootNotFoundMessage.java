/*
 * Signals that the root Gradle project was not located; it holds no state, so the text is fixed
 * and all instances are interchangeable.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class GradleRootNotFoundMessage extends EnvironmentMessage{

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Diffblue Cover cannot find the root gradle project.";
    }

    static List<GradleRootNotFoundMessage> createTestInstances() {
        return Collections.singletonList(new GradleRootNotFoundMessage());
    }
}
