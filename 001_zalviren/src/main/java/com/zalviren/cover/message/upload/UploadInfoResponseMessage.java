/*
 * Holds the statistics the server returns after a successful upload and turns them into a summary
 * for the user. Jackson builds it through the annotated constructor, taking the counts, an
 * optional name and project, and a "_links" map of named Link entries; unknown JSON fields are
 * ignored. getMessage reads the three line counts and asks getDashboardLink, which goes through
 * getLink, for the "dashboard" entry, adding that URL only when one exists. A non-empty
 * uploadWarnings list adds a caution that the report may be inaccurate.
 */
package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Represents the case when an upload was successful, and the server responded
 * with stats about the uploaded report
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadInfoResponseMessage extends UploadMessage {
  /**
   * Kept as data: neither getMessage nor any other method here reads id, name or project.
   */
  public final long                id;
  @Nullable
  public final String              name;
  @Nullable
  public final String              project;
  public final long                diffblueTestCount;
  public final long                totalLineCount;
  public final long                coveredLineCount;
  /**
   * Relation name to Link, read from the "_links" JSON key. It may be null when the JSON lacks
   * that key, which getLink allows for.
   */
  public final Map<String, Link>   links;
  /**
   * The one relation name this class looks up, used both for reading the link and in the test
   * data.
   */
  private static final String      DASHBOARD_REL = "dashboard";

  /**
   * The argument order (diffblueTestCount, totalLineCount, coveredLineCount) differs from the
   * order getMessage prints them in, so check the names rather than the positions when editing
   * either side.
   */
  @JsonCreator
  public UploadInfoResponseMessage(@JsonProperty("id") long id,
                                   @JsonProperty("name") @Nullable String name,
                                   @JsonProperty("project") @Nullable String project,
                                   @JsonProperty("diffblueTestCount") long diffblueTestCount,
                                   @JsonProperty("totalLineCount") long totalLineCount,
                                   @JsonProperty("coveredLineCount") long coveredLineCount,
                                   @JsonProperty("_links") Map<String, Link> links,
                                   @JsonProperty("uploadWarnings") List<Exception> uploadWarnings) {
    this.id = id;
    this.name = name;
    this.project = project;
    this.diffblueTestCount = diffblueTestCount;
    this.totalLineCount = totalLineCount;
    this.coveredLineCount = coveredLineCount;
    this.links = links;
    // Replaces the empty list the base class starts with; when the JSON has no "uploadWarnings"
    // this may be null, which is why getMessage checks for null.
    this.uploadWarnings = uploadWarnings;
  }

  /**
   * An absent map and a missing key both yield an empty Optional; a present key yields the URL
   * held in that Link's href.
   */
  private Optional<URL> getLink(String rel) {
    if (this.links != null && this.links.containsKey(rel)) {
      return Optional.of(this.links.get(rel).href);
    }
    return Optional.empty();
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    StringBuilder stringBuilder = new StringBuilder();
    // The values are printed as covered, total, then diffblue count. With the test data (diffblue
    // 1, total 2, covered 3) this reads "covered 3 lines from a total of 2 lines" and "covered 1
    // lines of code".
    stringBuilder.append(String.format("Cover reports upload was successful\n"
                                       + "You have already covered %d lines from a total of %d lines in the project\n"
                                       + "This run created tests that covered %d lines of code.",
                                       coveredLineCount,
                                       totalLineCount,
                                       diffblueTestCount));

    if (!getDashboardLink().isEmpty()) {
      stringBuilder.append(String.format("\nView this run on the dashboard at %s", getDashboardLink()));
    }

    // Only the presence of warnings is reported; the exceptions themselves are not printed.
    if (uploadWarnings != null && !uploadWarnings.isEmpty()) {
      stringBuilder.append("\n"
                           + "Diffblue successfully uploaded the report, but there were problems found in the process.\n"
                           + "As a result, your report may not be fully accurate.");
    }

    return stringBuilder.toString();
  }

  @JsonIgnore
  public String getDashboardLink() {
    // An empty string rather than an empty Optional is what callers get when no dashboard link
    // exists.
    return getLink(DASHBOARD_REL).map(URL::toString).orElse("");
  }

  /**
   * Covers a full record, one with null name and project, and one with a warning; all three share
   * the same counts and dashboard link.
   */
  static List<UploadInfoResponseMessage> createTestInstances() {
    try {
      UploadInfoResponseMessage testInstance0 = new UploadInfoResponseMessage(42,
                                                                              "My Name",
                                                                              "My Project",
                                                                              1,
                                                                              2,
                                                                              3,
                                                                              java.util.Collections.singletonMap(DASHBOARD_REL,
                                                                                                                 new Link(new URL("http://example.com/dashboard/42"))),
                                                                              new ArrayList<>());

      UploadInfoResponseMessage testInstance1 = new UploadInfoResponseMessage(42,
                                                                              null,
                                                                              null,
                                                                              1,
                                                                              2,
                                                                              3,
                                                                              java.util.Collections.singletonMap(DASHBOARD_REL,
                                                                                                                 new Link(new URL("http://example.com/dashboard/42"))),
                                                                              new ArrayList<>());

      UploadInfoResponseMessage testInstance2 = new UploadInfoResponseMessage(42,
                                                                              "My Name",
                                                                              "My Project",
                                                                              1,
                                                                              2,
                                                                              3,
                                                                              java.util.Collections.singletonMap(DASHBOARD_REL,
                                                                                                                 new Link(new URL("http://example.com/dashboard/42"))),
                                                                              new ArrayList<>());

      // Works because each instance was given its own new ArrayList, which can grow.
      testInstance2.uploadWarnings.add(new IOException("Oops!"));

      return Arrays.asList(testInstance0, testInstance1, testInstance2);
    } catch (MalformedURLException e) {
      // The URL literals are fixed, so this path is not expected to run, but the checked
      // MalformedURLException still has to be handled.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
