/*
 * Draws each tree row as a label with the node's name and an icon for its test status.
 */
package com.zalviren.intellij.plugin.toolWindow;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.render.LabelBasedRenderer;

import java.awt.Component;

import javax.swing.JTree;

/**
 * Renderer defining how items in the tool window tree are displayed in the UI.
 */
public final class ReportTreeRenderer extends LabelBasedRenderer.Tree {
  @Override
  public final Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded,
    final boolean leaf, final int row, final boolean focused) {

    // The label is set up on the application's event thread, and this call blocks until that is
    // done.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      // Every value in the tree must be a ReportNode, or this cast throws.
      final ReportNode node = (ReportNode)value;
      super.getTreeCellRendererComponent(tree, node.toString(), selected, expanded, leaf, row, focused);
      setIcon(node.getStatus().icon);
    });
    return this;
  }
}
