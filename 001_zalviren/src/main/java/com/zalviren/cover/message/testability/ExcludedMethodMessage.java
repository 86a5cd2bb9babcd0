/*
 * Reports a method the user excluded from test creation; EXCLUDED is not one of the two categories
 * consideredTestable accepts, so it yields false.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class ExcludedMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Method excluded from test creation";
    }

    static List<ExcludedMethodMessage> createTestInstances() {
        return Collections.singletonList(new ExcludedMethodMessage());
    }

    /**
     * Always EXCLUDED, the only message here that returns this category.
     */
    @Override
    public Category category() {
        return Category.EXCLUDED;
    }
}
