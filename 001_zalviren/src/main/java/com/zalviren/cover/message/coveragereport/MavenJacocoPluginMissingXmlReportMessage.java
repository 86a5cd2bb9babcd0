/*
 * Reports that jacoco-maven-plugin doesn't produce XML, keeping the list of formats it does
 * produce, which may be null or empty.
 */
package com.zalviren.cover.message.coveragereport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class MavenJacocoPluginMissingXmlReportMessage extends FatalCoverageReportingMessage {

    @Nullable public final List<String> formats;

    public MavenJacocoPluginMissingXmlReportMessage(
            @JsonProperty("formats") @Nullable List<String> formats) {
        // CHECKSTYLE IGNORE AvoidInlineConditionalsCheck FOR NEXT 1 LINE
        this.formats = (formats == null) ? null : Collections.unmodifiableList(formats);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "jacoco-maven-plugin doesn't produce XML";
    }

    static List<MavenJacocoPluginMissingXmlReportMessage> createTestInstances() {
        // One sample with a single format and one with an empty list, so both non-null shapes are
        // covered.
        return Arrays.asList(
                new MavenJacocoPluginMissingXmlReportMessage(Collections.singletonList("HTML")),
                new MavenJacocoPluginMissingXmlReportMessage(Collections.emptyList()));
    }
}
