/*
 * Describes a method that is abstract or declared in an interface, giving fixed text and
 * NOT_CALLABLE, a category that consideredTestable counts as not testable.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class AbstractOrInterfaceMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Abstract or interface method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return TestabilityMessage.Category.NOT_CALLABLE;
    }

    /**
     * Returns an immutable one-element list holding a fresh instance.
     */
    static List<AbstractOrInterfaceMethodMessage> createTestInstances() {
        return Collections.singletonList(new AbstractOrInterfaceMethodMessage());
    }
}
