/*
 * Checks the detected module language level and reports an error recommendation unless the level
 * is Java 8, 11 or 17.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.recommendation.RecommendationBase;
import com.zalviren.cover.message.environment.LanguageLevelUnsupportedMessage;
import com.intellij.pom.java.LanguageLevel;

import java.util.Optional;

public final class LanguageLevelChecker extends RecommendationBase {

  public LanguageLevelChecker() {
    super(builder().providesValue(LanguageLevelFact.LANGUAGE_LEVEL));
  }

  @Override
  protected final void verify(final FactStore store, final RecommendationSink recommendationSink) {
    Optional<LanguageLevel> maybeLevel = LanguageLevelFact.LANGUAGE_LEVEL.getValue(store);
    // An absent level is not reported as a recommendation; it throws IllegalStateException,
    // because the check cannot be made without it.
    LanguageLevel level = maybeLevel.orElseThrow(IllegalStateException::new);
    switch (level){
      case JDK_1_8:
      case JDK_11:
      case JDK_17:
        return;
      default:
        // Any other level, older or newer, is reported against the level fact with its presentable
        // text, for example for JDK_1_7.
        recommendationSink.reportError(
            LanguageLevelFact.LANGUAGE_LEVEL,
            LanguageLevelFact.LANGUAGE_LEVEL.getMessage(store),
            new LanguageLevelUnsupportedMessage(level.getPresentableText()));
    }
  }
}
