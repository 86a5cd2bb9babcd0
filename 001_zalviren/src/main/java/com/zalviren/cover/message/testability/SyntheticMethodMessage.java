/*
 * Reports a method marked synthetic, classed NOT_CALLABLE, so consideredTestable returns false for
 * this message.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class SyntheticMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Method marked as synthetic";
    }

    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    /**
     * Returns an immutable list holding one new instance.
     */
    static List<SyntheticMethodMessage> createTestInstances() {
        return Collections.singletonList(new SyntheticMethodMessage());
    }
}
