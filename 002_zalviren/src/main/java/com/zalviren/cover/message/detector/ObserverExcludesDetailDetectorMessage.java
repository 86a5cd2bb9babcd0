/*
 * Reports the prefixes excluded from consideration as observer methods, storing them as one joined
 * text field for display and serialization.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * This message carries the comma-separated join of the excluded prefixes.
 */
public class ObserverExcludesDetailDetectorMessage extends ProgressInfoMessage {
  public final String excludedPrefixes;

  /**
   * Private. Jackson and createTestInstances use it to set the already-joined text directly, with
   * no splitting or re-joining.
   */
  private ObserverExcludesDetailDetectorMessage(@JsonProperty("excludedPrefixes") String excludedPrefixes) {
    this.excludedPrefixes = excludedPrefixes;
  }

  public ObserverExcludesDetailDetectorMessage(List<String> excludedPrefixes) {
    // Joins with ", ", so ["get", "is"] becomes "get, is". An empty list gives "", which leaves
    // the message ending in ": ".
    this.excludedPrefixes = String.join(", ", excludedPrefixes);
  }

  @Override
  public @JsonIgnore String getMessage() {
    return "Excluding the following as potential observer methods: " + this.excludedPrefixes;
  }

  @TestingOnly
  static List<ObserverExcludesDetailDetectorMessage> createTestInstances() {
    return Collections.singletonList(new ObserverExcludesDetailDetectorMessage("foo"));
  }
}
