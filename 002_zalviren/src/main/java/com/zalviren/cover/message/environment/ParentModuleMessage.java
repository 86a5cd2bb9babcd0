package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Indicates that no analyzable classes were found at the current level but
 * child modules were detected
 */
public class ParentModuleMessage extends EnvironmentMessage {

    /**
     * This message has no fields, so the fixed text and the type are all it records.
     */
    @Override
    @JsonIgnore
    public String getMessage() {
        return "Submodules found, but no classes to analyze";
    }

    /**
     * One sample is enough, since there are no fields to vary.
     */
    @TestingOnly
    static List<ParentModuleMessage> createTestInstances() {
        return Collections.singletonList(new ParentModuleMessage());
    }
}
