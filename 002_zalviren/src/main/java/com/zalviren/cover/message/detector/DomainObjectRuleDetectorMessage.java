/*
 * Reports how many custom input rules were loaded and from which file, formatting both into one
 * line for display.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class DomainObjectRuleDetectorMessage extends ProgressInfoMessage {
  /**
   * A boxed Integer, so it may be null, in which case it prints as "null" in the message.
   */
  public final Integer count;
  public final Path file;

  public DomainObjectRuleDetectorMessage(
      @JsonProperty("count") Integer count, @JsonProperty("file") Path file) {
    this.count = count;
    this.file = file;
  }

  @Override
  public @JsonIgnore String getMessage() {
    // For example, a count of 42 and the file /abs/path/to/file give "Loaded 42 custom input
    // rule(s) from /abs/path/to/file".
    return "Loaded " + this.count + " custom input rule(s) from " + this.file;
  }

  @TestingOnly
  static List<DomainObjectRuleDetectorMessage> createTestInstances() {
    return Collections.singletonList(
        new DomainObjectRuleDetectorMessage(42, Paths.get("path/to/file").toAbsolutePath()));
  }
}
