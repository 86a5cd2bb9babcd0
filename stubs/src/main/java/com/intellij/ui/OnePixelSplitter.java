/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.OnePixelSplitter (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/** A split pane with a thin divider. */
public class OnePixelSplitter extends JSplitPane {
  public OnePixelSplitter(boolean vertical, float proportion) {
    super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
    setResizeWeight(proportion);
    setDividerSize(1);
  }

  public void setFirstComponent(JComponent c) {
    setLeftComponent(c);
  }

  public void setSecondComponent(JComponent c) {
    setRightComponent(c);
  }
}
