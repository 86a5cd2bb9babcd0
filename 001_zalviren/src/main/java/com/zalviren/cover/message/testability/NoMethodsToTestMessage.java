/*
 * Reports that no methods were found to test; the category is NOT_TESTABLE, so consideredTestable
 * on this message returns false.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class NoMethodsToTestMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "No methods found to test";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return TestabilityMessage.Category.NOT_TESTABLE;
    }

    /**
     * Produces an immutable one-element list holding a new instance.
     */
    static List<NoMethodsToTestMessage> createTestInstances() {
        return Collections.singletonList(new NoMethodsToTestMessage());
    }
}
