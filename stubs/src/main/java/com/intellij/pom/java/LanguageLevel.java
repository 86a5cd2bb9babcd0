/*
 * Stand-in for the IntelliJ platform's com.intellij.pom.java.LanguageLevel (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.pom.java;

/** Java language levels. */
public enum LanguageLevel {
  JDK_1_8("8"),
  JDK_11("11"),
  JDK_17("17"),
  JDK_21("21");

  private final String text;

  LanguageLevel(String text) {
    this.text = text;
  }

  public String getPresentableText() {
    return text;
  }

  /** The level of the running JDK (the host's projects are built with it). */
  public static LanguageLevel current() {
    int v = Runtime.version().feature();
    LanguageLevel result = JDK_1_8;
    for (LanguageLevel l : values()) {
      if (Integer.parseInt(l.text) <= v) {
        result = l;
      }
    }
    return result;
  }
}
