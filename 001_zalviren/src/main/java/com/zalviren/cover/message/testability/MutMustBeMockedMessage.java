/*
 * Reports that the method must be mocked, classing it NOT_TESTABLE so that consideredTestable
 * returns false.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class MutMustBeMockedMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Method must be mocked";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return TestabilityMessage.Category.NOT_TESTABLE;
    }

    /**
     * Yields an immutable list with a single fresh instance.
     */
    static List<MutMustBeMockedMessage> createTestInstances() {
        return Collections.singletonList(new MutMustBeMockedMessage());
    }
}
