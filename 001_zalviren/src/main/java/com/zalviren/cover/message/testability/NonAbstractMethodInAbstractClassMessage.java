/*
 * Reports a non-abstract instance method in an abstract class that lacks an implementation,
 * classed NOT_TESTABLE, so consideredTestable returns false.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class NonAbstractMethodInAbstractClassMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Non-abstract instance method in abstract class without implementation";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return TestabilityMessage.Category.NOT_TESTABLE;
    }

    /**
     * Returns one new instance inside an immutable singleton list; trying to add to it throws
     * UnsupportedOperationException.
     */
    static List<NonAbstractMethodInAbstractClassMessage> createTestInstances() {
        return Collections.singletonList(new NonAbstractMethodInAbstractClassMessage());
    }
}
