/*
 * Reports a language level read from a module, kept as raw text without any parsing.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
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
  public @JsonIgnore String getMessage() {
    // For the test value "18", this gives "Detected language level 18 from module". Any string,
    // including null, is inserted as is.
    return "Detected language level " + languageLevel + " from module";
  }

  @TestingOnly
  static List<LanguageLevelDetectorMessage> createTestInstances() {
    return Collections.singletonList(new LanguageLevelDetectorMessage("18"));
  }
}
