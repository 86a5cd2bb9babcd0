/*
 * Models a successful upload response read from JSON. The constructor fills an identifier, an
 * optional name and project, coverage counts, a map of named links and any upload warnings.
 * getMessage builds a multi-line summary from the counts. It appends the dashboard URL when
 * getDashboardLink finds one through the private getLink lookup, and it adds a caveat when
 * warnings exist. Both derived getters are excluded from JSON, so only the fields are written.
 */
package com.zalviren.cover.message.upload;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * ignoreUnknown lets Jackson read responses that carry extra properties without failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadInfoResponseMessage extends UploadMessage {
    public final long id;
    @Nullable
    public final String name;
    @Nullable
    public final String project;
    public final long diffblueTestCount;
    public final long totalLineCount;
    public final long coveredLineCount;
    /**
     * Keyed by link relation name and read from the JSON property _links.
     */
    public final Map<String, Link> links;
    /**
     * Relation key used to find the dashboard link in links.
     */
    private static final String DASHBOARD_REL = "dashboard";


    @JsonCreator
    public UploadInfoResponseMessage(
        @JsonProperty("id") long id,
        @JsonProperty("name") @Nullable String name,
        @JsonProperty("project") @Nullable String project,
        @JsonProperty("diffblueTestCount") long diffblueTestCount,
        @JsonProperty("totalLineCount") long totalLineCount,
        @JsonProperty("coveredLineCount") long coveredLineCount,
        @JsonProperty("_links") Map<String, Link> links,
        @JsonProperty("uploadWarnings") List<Exception> uploadWarning
    ) {
        this.id = id;
        this.name = name;
        this.project = project;
        this.diffblueTestCount = diffblueTestCount;
        this.totalLineCount = totalLineCount;
        this.coveredLineCount = coveredLineCount;
        this.links = links;
        // The list is stored as given, so it can be null when the JSON has no uploadWarnings
        // property; getMessage checks for that.
        this.uploadWarnings = uploadWarning;
    }


    /**
     * Returns the href of the link stored under rel, or empty when the map has no such key.
     */
    private Optional<URL> getLink(String rel) {
        if (links.containsKey(rel)) {
            return Optional.of(links.get(rel).href);
        } else {
            return Optional.empty();
        }
    }


    @Override
    @JsonIgnore
    public String getMessage() {

        /*
         * Extract the various elements to reduce noise in the format.
         */
        final long coveredLineCount = this.coveredLineCount;
        final long totalLineCount = this.totalLineCount;
        final long diffblueTestCount = this.diffblueTestCount;

        // The placeholders take covered, total and then the test count, which is not the
        // constructor's order. With covered 50, total 200 and test count 10, the text reads
        // "covered 50 lines from a total of 200 lines" and "covered 10 lines of code".
        String message = String.format(
                "Cover reports upload was successful\n" +
                "You have already covered %d lines from a total of %d lines in the project\n" +
                "This run created tests that covered %d lines of code.",
                coveredLineCount,
                totalLineCount,
                diffblueTestCount);

        // An empty string means there is no dashboard relation, so the line is left out.
        if (!getDashboardLink().isEmpty()) {
            message += String.format(
                    "\n" +
                    "View this run on the dashboard at %s",
                    getDashboardLink());
        }

        // Null and empty both mean there were no warnings.
        if (uploadWarnings != null && !uploadWarnings.isEmpty()) {
            message +=
                "\n" +
                "Diffblue successfully uploaded the report, but there were" +
                " problems found in the process.\n" +
                "As a result, your report may not be fully accurate.";
        }
        return message;
    }

    @JsonIgnore
    public String getDashboardLink() {
        // Gives an empty string rather than null when the link is absent, so callers test the
        // result with isEmpty.
        return getLink(DASHBOARD_REL).map(URL::toString).orElse("");
    }

    @TestingOnly
    @SneakyThrows
    static List<UploadInfoResponseMessage> createTestInstances() {
        UploadInfoResponseMessage message;
        UploadInfoResponseMessage messageWithWarning = new UploadInfoResponseMessage(
                42L,
                "My Name",
                "My Project",
                1L,
                2L,
                3L,
                Collections.singletonMap(DASHBOARD_REL,
                        new Link(
                                new URL("http://example.com/dashboard/42"))),
                new ArrayList<>());
        messageWithWarning.uploadWarnings.add(new IOException("Oops!"));

            message = new UploadInfoResponseMessage(
                42L,
                    "My Name",
                    "My Project",
                    1L,
                    2L,
                    3L,
                    Collections.singletonMap(DASHBOARD_REL,
                        new Link(
                            new URL("http://example.com/dashboard/42"))),
                    new ArrayList<>());
        // A null name and project exercise the nullable fields; the three samples differ only in
        // these fields and in the warning.
        UploadInfoResponseMessage messageWithoutName = new UploadInfoResponseMessage(
                42L,
                null,
                null,
                1L,
                2L,
                3L,
                Collections.singletonMap(DASHBOARD_REL,
                                         new Link(
                                                 new URL("http://example.com/dashboard/42"))),
                new ArrayList<>());
        return Arrays.asList(message, messageWithoutName, messageWithWarning);
    }
}
