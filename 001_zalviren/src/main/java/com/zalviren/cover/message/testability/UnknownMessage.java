/*
 * Reports that testability could not be determined and falls back to NOT_TESTABLE, so
 * consideredTestable returns false in that case.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class UnknownMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Testability could not be determined and is unknown";
    }


    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    /**
     * Returns an immutable singleton list holding one new instance.
     */
    static List<UnknownMessage> createTestInstances() {
        return Collections.singletonList(new UnknownMessage());
    }
}
