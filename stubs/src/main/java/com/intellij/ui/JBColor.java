/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.JBColor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import java.awt.Color;

/** A color with a light and a dark variant. */
public class JBColor extends Color {
  public static final Color BLACK = Color.BLACK;
  public static final Color WHITE = Color.WHITE;
  public static final Color GRAY = Color.GRAY;
  public static final Color RED = Color.RED;
  public static final Color PanelBackground = new Color(0xf2f2f2);

  public JBColor(int light, int dark) {
    super(com.intellij.util.ui.StartupUiUtil.isUnderDarcula() ? dark : light);
  }

  public JBColor(Color light, Color dark) {
    super((com.intellij.util.ui.StartupUiUtil.isUnderDarcula() ? dark : light).getRGB(), true);
  }

  public static Color border() {
    return new Color(0xd1d1d1);
  }
}
