/*
 * Reports that two command-line options cannot be used together. Both option names are public
 * fields that Jackson binds from "option1" and "option2", but getMessage returns a fixed text that
 * names neither.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IncompatibleOptionsMessage extends EnvironmentMessage {
    public final String option1;
    public final String option2;

    public IncompatibleOptionsMessage(
        @JsonProperty("option1") final String option1,
        @JsonProperty("option2") final String option2) {
        this.option1 = option1;
        this.option2 = option2;
    }

    /**
     * The option names are not in this text, so a caller that needs them must read option1 and
     * option2.
     */
    @JsonIgnore
    @Override
    public String getMessage() {
        return "Incompatible options";
    }

    /**
     * The fixture pairs two real option spellings, in the order option1 then option2.
     */
    @TestingOnly
    static List<IncompatibleOptionsMessage> createTestInstances() {
        return singletonList(new IncompatibleOptionsMessage(
            "--class-name-template",
            "--coverage-reports"
        ));
    }
}
