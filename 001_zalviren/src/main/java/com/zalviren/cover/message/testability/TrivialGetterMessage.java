/*
 * Reports a trivial getter, classed NOT_VALUABLE_TO_TEST, so consideredTestable returns true even
 * though no direct test is asked for.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class TrivialGetterMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Trivial getter";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    /**
     * Returns an immutable one-element list holding a new instance.
     */
    static List<TrivialGetterMessage> createTestInstances() {
        return Collections.singletonList(new TrivialGetterMessage());
    }
}
