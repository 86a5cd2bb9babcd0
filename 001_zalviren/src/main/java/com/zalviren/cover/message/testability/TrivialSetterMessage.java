/*
 * Reports a trivial setter, classed NOT_VALUABLE_TO_TEST, so consideredTestable returns true even
 * though no direct test is asked for.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class TrivialSetterMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Trivial setter";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    /**
     * Supplies an immutable list with a single fresh instance.
     */
    static List<TrivialSetterMessage> createTestInstances() {
        return Collections.singletonList(new TrivialSetterMessage());
    }
}
