/*
 * Reports a private method with fixed text and NOT_CALLABLE, a category that consideredTestable
 * counts as not testable.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class PrivateMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Private method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    /**
     * Wraps a single new instance in an immutable list.
     */
    static List<PrivateMethodMessage> createTestInstances() {
        return Collections.singletonList(new PrivateMethodMessage());
    }
}
