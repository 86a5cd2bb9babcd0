/*
 * Reports an empty method body; its NOT_VALUABLE_TO_TEST category still makes consideredTestable
 * return true, unlike the not-callable messages.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class EmptyMethodMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Empty method body";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_VALUABLE_TO_TEST;
    }

    /**
     * Returns an immutable one-element list with a new instance.
     */
    static List<EmptyMethodMessage> createTestInstances() {
        return Collections.singletonList(new EmptyMethodMessage());
    }
}
