/*
 * Reports a method inside an anonymous inner class with fixed text and the NOT_CALLABLE category,
 * so consideredTestable yields false.
 */
package com.zalviren.cover.message.testability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class AnonInnerClassMessage extends TestabilityMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "In anonymous inner class";
    }

    @JsonIgnore
    @Override
    public Category category() {
        return Category.NOT_CALLABLE;
    }

    /**
     * Supplies an immutable list holding one new instance.
     */
    static List<AnonInnerClassMessage> createTestInstances() {
        return Collections.singletonList(new AnonInnerClassMessage());
    }
}
