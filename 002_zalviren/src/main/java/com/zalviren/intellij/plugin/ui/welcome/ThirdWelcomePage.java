package com.zalviren.intellij.plugin.ui.welcome;

/**
 * The third page of the welcome dialog.
 */
public final class ThirdWelcomePage extends WelcomePage {

  public ThirdWelcomePage() {
    super("Settings",
        "<h2>Settings</h2><p>Choose the test framework, the names of the test classes and methods, and the style of the tests under <b>Settings | Cover</b>.</p>");
  }
}
