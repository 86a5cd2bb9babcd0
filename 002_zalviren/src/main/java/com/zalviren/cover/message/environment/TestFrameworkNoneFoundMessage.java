/*
 * Signals that no test framework could be found; with no fields, getMessage returns fixed text and
 * the single sample is a bare instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class TestFrameworkNoneFoundMessage extends EnvironmentMessage {

    @TestingOnly
    public static List<TestFrameworkNoneFoundMessage> createTestInstances() {
        return Collections.singletonList(
                new TestFrameworkNoneFoundMessage()
        );
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Can't find any test framework";
    }
}
