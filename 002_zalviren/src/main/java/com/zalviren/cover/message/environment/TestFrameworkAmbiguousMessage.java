/*
 * Signals that more than one test framework version was detected, holding the candidates as a list
 * that getMessage prints in full.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TestFrameworkAmbiguousMessage extends EnvironmentMessage {

    public final List<JUnitVersion> testFrameworks;

    @TestingOnly
    public static List<TestFrameworkAmbiguousMessage> createTestInstances() {
        return Arrays.asList(
                new TestFrameworkAmbiguousMessage(Arrays.asList(JUnitVersion.JUnit4point7to12, JUnitVersion.JUnitJupiter5)),
                new TestFrameworkAmbiguousMessage(Collections.emptyList())
        );
    }

    public TestFrameworkAmbiguousMessage(@JsonProperty("testFrameworks") final Collection<JUnitVersion> testFrameworks) {
        // Copies any collection into a new list through a stream, keeping the collection's
        // iteration order; a null argument throws NullPointerException here.
        this.testFrameworks = testFrameworks.stream().collect(Collectors.toList());
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The whole list is appended through its toString, so an empty list ends the text with
        // "[]".
        return "Multiple test frameworks available " + testFrameworks;
    }
}
