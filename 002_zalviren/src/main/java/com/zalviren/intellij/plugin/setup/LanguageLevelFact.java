package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.i.Fact;
import com.intellij.pom.java.LanguageLevel;

/** Facts of the IntelliJ specifics related to the language level used. */
public final class LanguageLevelFact {

  /**
   * Values are shown through LanguageLevel.getPresentableText.
   */
  public static final Fact<LanguageLevel> LANGUAGE_LEVEL =
      new Fact<>(
          "SELECTED_LANGUAGE_LEVEL",
          "Selected Language Level",
          LanguageLevel::getPresentableText,
          false);
}
