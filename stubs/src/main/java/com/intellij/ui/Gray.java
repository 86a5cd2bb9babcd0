/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.Gray (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import java.awt.Color;

/** Shades of gray. */
public final class Gray extends Color {
  public static final Gray xD0 = new Gray(0xd0);

  private Gray(int level) {
    super(level, level, level);
  }
}
