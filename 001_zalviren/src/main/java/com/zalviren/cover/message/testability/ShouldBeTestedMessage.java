/*
 * Reports a method that should be tested directly; SHOULD_BE_TESTED is one of the two categories
 * for which consideredTestable returns true.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class ShouldBeTestedMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Should be tested directly";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.SHOULD_BE_TESTED;
    }

    /**
     * Returns an immutable singleton list holding one fresh instance.
     */
    static List<ShouldBeTestedMessage> createTestInstances() {
        return Collections.singletonList(new ShouldBeTestedMessage());
    }
}
