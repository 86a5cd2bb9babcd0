/*
 * Reports a main method, pairing fixed text with the NOT_TESTABLE category, for which
 * consideredTestable returns false.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class MainMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Main method";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return TestabilityMessage.Category.NOT_TESTABLE;
    }

    /**
     * Wraps one new instance in an immutable singleton list.
     */
    static List<MainMethodMessage> createTestInstances() {
        return Collections.singletonList(new MainMethodMessage());
    }
}
