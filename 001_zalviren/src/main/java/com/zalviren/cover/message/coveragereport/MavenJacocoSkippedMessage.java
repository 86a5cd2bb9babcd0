/*
 * Reports that the project properties skip JaCoCo; it has no fields, so every instance is equal to
 * every other.
 */
package com.zalviren.cover.message.coveragereport;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class MavenJacocoSkippedMessage extends CoverageReportingMessage {
    @Override
    @JsonIgnore
    public String getMessage() {
        return "Project properties set to skip JaCoCo";
    }

    static List<MavenJacocoSkippedMessage> createTestInstances() {
        // With no fields to vary, one sample covers the class.
        return Collections.singletonList(new MavenJacocoSkippedMessage());
    }
}
