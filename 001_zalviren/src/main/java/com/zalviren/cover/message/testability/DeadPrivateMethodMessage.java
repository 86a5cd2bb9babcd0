/*
 * Reports a private method that is never called, giving fixed text and NOT_CALLABLE, a category
 * that consideredTestable counts as not testable.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class DeadPrivateMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Private and never called";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    /**
     * Wraps one fresh instance in an immutable singleton list.
     */
    static List<DeadPrivateMethodMessage> createTestInstances() {
        return Collections.singletonList(new DeadPrivateMethodMessage());
    }
}
