/*
 * Reports the compliance level that was selected, along with the raw requested string and two
 * flags that record how the request was handled. Only the selected level appears in the text,
 * while the request and flags travel solely as public fields.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.system.ComplianceLevel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class ComplianceLevelSelectedMessage extends ProgressInfoMessage {

    /**
     * Both flags are passed in by the caller; nothing here derives them from requested or checks
     * them against it.
     */
    public final boolean invalid;
    public final boolean notSupported;

    public final ComplianceLevel selected;
    /**
     * Null when no level was requested, as in most samples.
     */
    @Nullable public final String requested;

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
    @JsonIgnore
    public String getMessage() {
        // The level's text comes from ComplianceLevel's toString via string concatenation;
        // requested, invalid and notSupported are left out.
        return "Selected Java language compliance level: " + selected;
    }

    static List<ComplianceLevelSelectedMessage> createTestInstances() {
        // Eighteen samples: sixteen levels with no request and both flags false, JDK17 with
        // "17.0.1", and JDK11 twice, once with "nonsense" and invalid set, once with "9" and
        // notSupported set. The order of levels has no effect.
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
