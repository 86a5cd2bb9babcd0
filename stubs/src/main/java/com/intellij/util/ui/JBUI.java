/*
 * Stand-in for the IntelliJ platform's com.intellij.util.ui.JBUI (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/** Borders and fonts. */
public final class JBUI {
  private JBUI() {
  }

  /** Borders. */
  public static final class Borders {
    private Borders() {
    }

    public static Border empty(int top, int left, int bottom, int right) {
      return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    public static Border empty(int vertical, int horizontal) {
      return empty(vertical, horizontal, vertical, horizontal);
    }

    public static Border empty(int all) {
      return empty(all, all, all, all);
    }

    public static Border customLine(Color color, int top, int left, int bottom, int right) {
      return BorderFactory.createMatteBorder(top, left, bottom, right, color);
    }
  }

  /** Fonts. */
  public static final class Fonts {
    private Fonts() {
    }

    public static Font label() {
      Font f = UIManager.getFont("Label.font");
      return f != null ? f : new Font(Font.DIALOG, Font.PLAIN, 12);
    }
  }
}
