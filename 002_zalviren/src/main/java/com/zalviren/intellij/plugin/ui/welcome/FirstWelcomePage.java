package com.zalviren.intellij.plugin.ui.welcome;

/**
 * The first page of the welcome dialog.
 */
public final class FirstWelcomePage extends WelcomePage {

  public FirstWelcomePage() {
    super("Welcome",
        "<h2>Welcome</h2><p>The plug-in writes unit tests for your Java code. Choose a class or a method and run <b>Write Tests</b> from the editor, the project view or the gutter.</p>");
  }
}
