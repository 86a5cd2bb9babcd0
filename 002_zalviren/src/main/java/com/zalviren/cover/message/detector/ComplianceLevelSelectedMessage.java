/*
 * Records the Java language compliance level that was chosen, along with the raw requested value
 * and the two flags invalid and notSupported. Only the chosen level reaches the display text. The
 * request and flags travel as serialized fields.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class ComplianceLevelSelectedMessage extends ProgressInfoMessage {
  public final boolean invalid;
  public final boolean notSupported;
  public final ComplianceLevel selected;
  /**
   * May be null, as in most test instances, and getMessage never reads it.
   */
  @Nullable public final String requested;

  /**
   * Callers must pass arguments in the order selected, requested, invalid, notSupported. Jackson
   * matches the JSON keys by name, not by position.
   */
  public ComplianceLevelSelectedMessage(
      @JsonProperty("selected") ComplianceLevel selected,
      @JsonProperty("requested") @Nullable String requested,
      @JsonProperty("invalid") boolean invalid,
      @JsonProperty("notSupported") boolean notSupported) {
    this.invalid = invalid;
    this.notSupported = notSupported;
    this.selected = selected;
    this.requested = requested;
  }

  @Override
  public @JsonIgnore String getMessage() {
    // Relies on the string form of ComplianceLevel. The requested value and both flags never
    // appear in this text, so two messages with the same level read the same even if their flags
    // differ.
    return "Selected Java language compliance level: " + selected;
  }

  @TestingOnly
  static List<ComplianceLevelSelectedMessage> createTestInstances() {
    // Covers every level from JDK3 to JDK19 with null requests, plus one case with the explicit
    // request "17.0.1". In the two flagged cases, "nonsense" is paired with invalid and "9" with
    // notSupported, and both report JDK11 as selected.
    return Arrays.asList(
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK3, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK4, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK5, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK6, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK7, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK9, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK10, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK12, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK13, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK14, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK15, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK16, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK18, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK19, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK17, "17.0.1", false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK8, null, false, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK11, "nonsense", true, false),
        new ComplianceLevelSelectedMessage(ComplianceLevel.JDK11, "9", false, true));
  }
}
