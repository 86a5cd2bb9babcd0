/*
 * Reports a framework configuration callback with fixed text and NOT_TESTABLE, the category whose
 * enum text reads "Not unit-testable", so consideredTestable yields false.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class FrameworkConfigCallbackMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Framework configuration callback";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return TestabilityMessage.Category.NOT_TESTABLE;
    }

    /**
     * Returns an immutable list with exactly one new instance.
     */
    static List<FrameworkConfigCallbackMessage> createTestInstances() {
        return Collections.singletonList(new FrameworkConfigCallbackMessage());
    }
}
