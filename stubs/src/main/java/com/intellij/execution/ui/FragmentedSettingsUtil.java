/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.FragmentedSettingsUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.ui.components.fields.ExpandableTextField;

/** Helpers of fragmented editors. */
public final class FragmentedSettingsUtil {
  private FragmentedSettingsUtil() {
  }

  /** Shows the field's empty text as its tool tip while it is empty. */
  public static void setupPlaceholderVisibility(ExpandableTextField field) {
    field.setToolTipText(field.getEmptyText().getText());
  }
}
