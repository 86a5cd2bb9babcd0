/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.render.LabelBasedRenderer (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui.render;

import javax.swing.tree.DefaultTreeCellRenderer;

/** Renderers based on a label. */
public class LabelBasedRenderer {
  /** A tree cell renderer. */
  public static class Tree extends DefaultTreeCellRenderer {
  }
}
