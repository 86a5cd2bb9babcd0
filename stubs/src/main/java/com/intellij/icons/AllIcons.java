/*
 * Stand-in for the IntelliJ platform's com.intellij.icons.AllIcons (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.UIManager;

/** The host's own icons (the look and feel's icons here). */
public final class AllIcons {
  private AllIcons() {
  }

  static Icon blank() {
    return new Icon() {
      @Override
      public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
      }

      @Override
      public int getIconWidth() {
        return 16;
      }

      @Override
      public int getIconHeight() {
        return 16;
      }
    };
  }

  static Icon ui(String key) {
    Icon i = UIManager.getIcon(key);
    return i != null ? i : blank();
  }

  /** General icons. */
  public static final class General {
    public static final Icon Error = ui("OptionPane.errorIcon");
    public static final Icon Warning = ui("OptionPane.warningIcon");
    public static final Icon Information = ui("OptionPane.informationIcon");
  }

  /** Tool bar icons. */
  public static final class Toolbar {
    public static final Icon Expand = blank();
    public static final Icon Collapse = blank();
  }

  /** Test run icons. */
  public static final class RunConfigurations {
    public static final Icon TestError = blank();
    public static final Icon TestPassed = blank();
    public static final Icon TestNotRan = blank();
  }

  /** Progress animation frames. */
  public static final class Process {
    public static final Icon Step_1 = blank();
    public static final Icon Step_2 = blank();
    public static final Icon Step_3 = blank();
    public static final Icon Step_4 = blank();
    public static final Icon Step_5 = blank();
    public static final Icon Step_6 = blank();
    public static final Icon Step_7 = blank();
    public static final Icon Step_8 = blank();
  }
}
