/*
 * Reports a Java language level that is not supported. It keeps the level found, which may be
 * null. The constructor parameter is bound from "foundLanguageLevel", matching the field name
 * rather than the parameter name.
 */
package com.zalviren.cover.message.environment;

import static java.util.Arrays.asList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Message for unsupported language levels.
 */
public class LanguageLevelUnsupportedMessage extends EnvironmentMessage {
    /**
     * Null when no level was determined; getMessage does not substitute text for it.
     */
    public @Nullable final String foundLanguageLevel;

    public LanguageLevelUnsupportedMessage(
        @Nullable @JsonProperty("foundLanguageLevel") final String languageLevel
    ) {
        this.foundLanguageLevel = languageLevel;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // "1.0" gives "Unsupported Java Language Version: 1.0", and a null level gives
        // "Unsupported Java Language Version: null".
        return "Unsupported Java Language Version: " + foundLanguageLevel;
    }

    @TestingOnly
    static List<LanguageLevelUnsupportedMessage> createTestInstances() {
        return asList(
            new LanguageLevelUnsupportedMessage("1.0"),
            new LanguageLevelUnsupportedMessage(null)
        );
    }
}
