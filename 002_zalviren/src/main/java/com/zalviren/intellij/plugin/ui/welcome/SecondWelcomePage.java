package com.zalviren.intellij.plugin.ui.welcome;

/**
 * The second page of the welcome dialog.
 */
public final class SecondWelcomePage extends WelcomePage {

  public SecondWelcomePage() {
    super("Gutter icons",
        "<h2>Gutter icons</h2><p>Each method shows whether it can be tested. Click the icon beside a testable method to write its tests; hover over any icon to see why.</p>");
  }
}
