/*
 * Signals that the root Gradle project could not be located; it carries no data, so its fixed text
 * is the whole message and the test factory only needs a default instance.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Message for when the root gradle project could not be found.
 */
public class GradleRootNotFoundMessage extends EnvironmentMessage {
    /**
     * JsonIgnore keeps this fixed text out of the serialized form, because it can be rebuilt from
     * the type alone.
     */
    @JsonIgnore
    @Override
    public String getMessage() {
        return "Diffblue Cover cannot find the root gradle project.";
    }

    @TestingOnly
    static List<GradleRootNotFoundMessage> createTestInstances() {
        return singletonList(new GradleRootNotFoundMessage());
    }
}
