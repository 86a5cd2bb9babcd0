/*
 * Records a validation run that failed because of failing tests. Both the command that was run and
 * the names of the failing tests are read from JSON, and getMessage returns a fixed title that
 * Jackson skips.
 */
package com.zalviren.cover.message.validation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;

/**
 * Validation message for validations that fail due to one or more failing tests.
 */
public class ValidationFailedForFailingTestsMessage extends ValidationMessage {
    public final String command;
    public final List<String> failingTests;

    public ValidationFailedForFailingTestsMessage(
            @JsonProperty("command") String command,
            @JsonProperty("failingTests") List<String> tests
    ) {
        this.command = command;
        // unmodifiableList wraps the list rather than copying it. Callers cannot change it through
        // this field, but later changes to the passed list still show, and a null list throws
        // NullPointerException.
        this.failingTests = unmodifiableList(tests);
    }

    @TestingOnly
    public static List<ValidationFailedForFailingTestsMessage> createTestInstances() {
        // The samples cover zero, one and two failing tests.
        return asList(
                new ValidationFailedForFailingTestsMessage("validation command", emptyList()),
                new ValidationFailedForFailingTestsMessage("validation command", singletonList("com.example.Foo.testMe")),
                new ValidationFailedForFailingTestsMessage("validation command", asList("com.example.Foo.testMe", "com.example.Foo.testMe2"))
        );
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Fixed text that includes neither the command nor the failing tests.
        return "Validation Failed For Failing Tests Message";
    }
}
