/*
 * Reports the language level read from a module, kept as a string.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class LanguageLevelDetectorMessage extends ProgressInfoMessage {

    public final String languageLevel;

    public LanguageLevelDetectorMessage(@JsonProperty("languageLevel") String languageLevel) {
        this.languageLevel = languageLevel;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // For the sample "18" this reads "Detected language level 18 from module".
        return "Detected language level " + languageLevel + " from module";
    }

    static List<LanguageLevelDetectorMessage> createTestInstances() {
        return Collections.singletonList(new LanguageLevelDetectorMessage("18"));
    }
}
