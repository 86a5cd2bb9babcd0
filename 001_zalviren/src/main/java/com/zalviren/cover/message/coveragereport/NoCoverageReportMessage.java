/*
 * Reports that the expected JaCoCo report file was not found, keeping its path under the JSON name
 * jacocoReport.
 */
package com.zalviren.cover.message.coveragereport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class NoCoverageReportMessage extends CoverageReportingMessage {
    public final Path jacocoReport;

    /**
     * The parameter name differs from the field; JSON binding goes by the "jacocoReport"
     * annotation.
     */
    public NoCoverageReportMessage(@JsonProperty("jacocoReport") Path path) {
        this.jacocoReport = path;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Shows the absolute form, so a null path fails here.
        return "Could not find report file " + jacocoReport.toAbsolutePath();
    }

    static List<NoCoverageReportMessage> createTestInstances() {
        Path path = Paths.get("a").toAbsolutePath();
        return Collections.singletonList(new NoCoverageReportMessage(path));
    }
}
