/*
 * Lists the licensed features, each pairing a dotted license code with the name shown to users;
 * the license manager's methods take these constants to pick the feature they query, charge or
 * enable.
 */
package com.zalviren.cover.license.api;

/**
 * Licensed features, each with its license code and display name.
 */
public enum LicenseFeature2 {

    /**
     * Declaration order sets ordinal() and the order of values(), so inserting a constant shifts
     * the ordinals of all constants that follow it.
     */
    BATCH_MODE("com.zalviren.cover.batch", "Batch Mode"),
    CLI_AVAILABLE("com.zalviren.cover.cli", "CLI"),
    /**
     * LicenseLimitListener checks this feature's license type to decide whether test creation is
     * metered.
     */
    CREATE_TESTS("com.zalviren.cover.create.count", "Test Creation"),
    HARDWARE_AGNOSTIC("com.zalviren.cover.hardware-agnostic", "Hardware-Agnostic"),
    OFFLINE_MODE("com.zalviren.cover.offline", "Offline Mode"),
    PATCH_MODE("com.zalviren.cover.patch", "Patch Mode"),
    PLUGIN_AVAILABLE("com.zalviren.cover.plugin", "Plugin"),

    /* Plugin modes */
    PLUGIN_ALLOW_MULTIPLE_CLASSES("com.zalviren.cover.plugin.classes-allowed",
                                  "Plugin - Allowed to create tests for multiple classes"),
    PLUGIN_ASSERTION_SUGGESTION("com.zalviren.cover.plugin.assertion-suggestion",
                                "Plugin - Assertion Suggestion (Experimental)"),
    PLUGIN_DISABLE_ALL_SURVEYS("com.zalviren.cover.plugin.disable-all-surveys",
                               "Plugin - Disable all surveys"),

    REPLAY("com.zalviren.cover.replay", "Replay"),

    /* Reporting modes */
    JSON_REPORTS("com.zalviren.cover.report.json", "JSON Report"),

    BASIC_REPORTS("com.zalviren.cover.reports.basic", "Cover Reports Analytics"),
    ANALYTICS_REPORTS("com.zalviren.cover.reports.analytics", "Cover Reports Basic"),

    OPTIMIZE("com.zalviren.cover.optimize", "Cover Optimize");

    private final String code;
    private final String localizedName;

    /**
     * Both strings are fixed per constant and returned unchanged by getCode and getLocalizedName.
     */
    LicenseFeature2(String code, String localizedName) {
        this.code = code;
        this.localizedName = localizedName;
    }

    public String getCode() {
        return code;
    }

    public String getLocalizedName() {
        return localizedName;
    }
}
