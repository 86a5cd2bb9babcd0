/*
 * Reports that testability could not be determined, giving a fixed text that Jackson skips when
 * serializing, placing it in the not-testable category and offering one sample instance.
 */
package com.zalviren.cover.message.testability;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class UnknownMessage extends TestabilityMessage {
    @Override
    @JsonIgnore
    public String getMessage() {
        return "Testability could not be determined and is unknown";
    }

    @Override
    public Category category() {
        return Category.NOT_TESTABLE;
    }

    @TestingOnly
    static List<UnknownMessage> createTestInstances() {
        return Collections.singletonList(new UnknownMessage());
    }
}
