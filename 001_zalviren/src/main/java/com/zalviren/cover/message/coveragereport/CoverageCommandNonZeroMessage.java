/*
 * Reports a JaCoCo command that failed without an exception; only the command text is kept, and no
 * cause is set.
 */
package com.zalviren.cover.message.coveragereport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class CoverageCommandNonZeroMessage extends CoverageReportingMessage {
    public final String jacocoCommand;

    public CoverageCommandNonZeroMessage(@JsonProperty("jacocoCommand") String jacocoCommand) {
        this.jacocoCommand = jacocoCommand;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The command is not part of the text; it travels only as the public field.
        return "JaCoCo command failed";
    }

    static List<CoverageCommandNonZeroMessage> createTestInstances() {
        return Collections.singletonList(
                new CoverageCommandNonZeroMessage("mvn clean test jacoco:report"));
    }
}
