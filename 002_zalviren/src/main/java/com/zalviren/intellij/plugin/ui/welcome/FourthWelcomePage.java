package com.zalviren.intellij.plugin.ui.welcome;

/**
 * The fourth page of the welcome dialog.
 */
public final class FourthWelcomePage extends WelcomePage {

  public FourthWelcomePage() {
    super("Help",
        "<h2>Help</h2><p>The documentation and the community forum are in the plug-in's <b>Help</b> menu, where you can also send feedback.</p>");
  }
}
