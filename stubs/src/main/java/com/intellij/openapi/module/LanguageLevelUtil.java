/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.module.LanguageLevelUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.module;

import com.intellij.pom.java.LanguageLevel;

/** A module's language level. */
public final class LanguageLevelUtil {
  private LanguageLevelUtil() {
  }

  public static LanguageLevel getEffectiveLanguageLevel(Module module) {
    return LanguageLevel.current();
  }
}
