/*
 * Reports method specifications that could not be accepted for a given option or source. It keeps
 * the option name and the list of rejected prefixes. @JsonCreator marks the two-argument
 * constructor as the one Jackson uses to rebuild an instance from "optionName" and
 * "invalidPrefixes".
 */
package com.zalviren.cover.message.environment;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Message for invalid specifications.
 */
public class InvalidMethodSpecificationMessage extends EnvironmentMessage {
    public final String optionName;
    /**
     * The list is stored as passed in, so later changes the caller makes to that list show through
     * in this message.
     */
    public final List<String> invalidPrefixes;

    @JsonCreator
    public InvalidMethodSpecificationMessage(
        @JsonProperty("optionName") final String optionName,
        @JsonProperty("invalidPrefixes") final List<String> invalidPrefixes
    ) {
        this.optionName = optionName;
        this.invalidPrefixes = invalidPrefixes;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The list is printed through its toString, so "--exclude-observers" with one entry
        // "com.example.Class.method:()V" gives "Invalid method specification
        // '[com.example.Class.method:()V]' in '--exclude-observers'", and an empty list shows as
        // '[]'.
        return "Invalid method specification '" + invalidPrefixes + "' in '" + optionName + "'";
    }

    @TestingOnly
    static List<InvalidMethodSpecificationMessage> createTestInstances() {
        // The fixtures cover an empty list, a full method descriptor, and a bare package-like
        // prefix under a name that is not an option flag.
        return asList(
            new InvalidMethodSpecificationMessage("--dummy", emptyList()),
            new InvalidMethodSpecificationMessage(
                    "--exclude-observers",
                    singletonList("com.example.Class.method:()V")),
            new InvalidMethodSpecificationMessage(
                    "entry points",
                    singletonList("com.example.")));
    }
}
