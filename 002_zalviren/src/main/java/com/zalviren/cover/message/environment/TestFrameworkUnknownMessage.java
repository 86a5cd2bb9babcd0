/*
 * Signals a test framework name that could not be parsed. It keeps the raw name so getMessage can
 * echo it; the sole sample gives "Can't parse test framework SampleFramework".
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class TestFrameworkUnknownMessage extends EnvironmentMessage {

    public final String testFramework;

    @TestingOnly
    public static List<TestFrameworkUnknownMessage> createTestInstances() {
        return Collections.singletonList(
                new TestFrameworkUnknownMessage("SampleFramework")
        );
    }

    /**
     * Stores the name as given; a null name is kept and prints as "null".
     */
    public TestFrameworkUnknownMessage(@JsonProperty("testFramework") final String testFramework) {
        this.testFramework = testFramework;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Can't parse test framework " + testFramework;
    }
}
