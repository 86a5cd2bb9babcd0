/*
 * Reports an otherwise trivial method, classed NOT_VALUABLE_TO_TEST, which consideredTestable
 * still counts as testable.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class OtherTrivialMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Other trivial method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    /**
     * Returns an immutable one-element list with a fresh instance.
     */
    static List<OtherTrivialMethodMessage> createTestInstances() {
        return Collections.singletonList(new OtherTrivialMethodMessage());
    }
}
