/*
 * Test framework choices; CoverSettingsConfig starts at AUTO, and TestFrameworkNames labels each
 * one.
 */
package com.zalviren.intellij.plugin.preferences;

public enum TestFrameworkType {
  AUTO,
  JUNIT4,
  JUNIT5
}
