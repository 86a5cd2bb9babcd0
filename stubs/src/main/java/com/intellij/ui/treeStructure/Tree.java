/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.treeStructure.Tree (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

/** A tree. */
public class Tree extends JTree {
  public Tree(TreeNode root) {
    super(root);
  }
}
