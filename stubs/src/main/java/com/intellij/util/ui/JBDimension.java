/*
 * Stand-in for the IntelliJ platform's com.intellij.util.ui.JBDimension (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.ui;

import java.awt.Dimension;

/** A size scaled to the screen (scale 1 here). */
public class JBDimension extends Dimension {
  public JBDimension(int width, int height) {
    super(width, height);
  }
}
