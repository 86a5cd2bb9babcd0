/*
 * Reports a trivial constructor, classed NOT_VALUABLE_TO_TEST, which consideredTestable still
 * treats as testable; that category's text says it is tested indirectly.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class TrivialConstructorMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Trivial constructor";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    /**
     * Wraps one fresh instance in an immutable singleton list.
     */
    static List<TrivialConstructorMessage> createTestInstances() {
        return Collections.singletonList(new TrivialConstructorMessage());
    }
}
