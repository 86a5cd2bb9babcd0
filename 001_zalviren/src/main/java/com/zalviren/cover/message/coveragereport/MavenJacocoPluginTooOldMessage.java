/*
 * Reports that jacoco-maven-plugin is too old; the detected version string is kept verbatim as a
 * public field.
 */
package com.zalviren.cover.message.coveragereport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class MavenJacocoPluginTooOldMessage extends FatalCoverageReportingMessage {

    public final String version;

    public MavenJacocoPluginTooOldMessage(@JsonProperty("version") String version) {
        this.version = version;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The version is not included in the text, so readers of the message must look at the
        // field.
        return "jacoco-maven-plugin too old";
    }

    static List<MavenJacocoPluginTooOldMessage> createTestInstances() {
        return Collections.singletonList(new MavenJacocoPluginTooOldMessage("0.1.1"));
    }
}
