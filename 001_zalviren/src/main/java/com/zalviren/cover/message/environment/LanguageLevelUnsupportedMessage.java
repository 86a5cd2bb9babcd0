package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class LanguageLevelUnsupportedMessage extends EnvironmentMessage {

  @Nullable public final String foundLanguageLevel;

  public LanguageLevelUnsupportedMessage(
      @JsonProperty("foundLanguageLevel") @Nullable String foundLanguageLevel) {
    this.foundLanguageLevel = foundLanguageLevel;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // A null level is allowed when none was found, and the text then ends in "null", e.g.
    // "Unsupported Java Language Version: null".
    return "Unsupported Java Language Version: " + foundLanguageLevel;
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<LanguageLevelUnsupportedMessage> createTestInstances() {
    return Arrays.asList(
        new LanguageLevelUnsupportedMessage("1.0"), new LanguageLevelUnsupportedMessage(null));
  }
}
