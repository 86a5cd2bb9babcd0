/*
 * Lists the states of test generation, each bound to the icon shown for it. RUNNING uses the
 * shared default spinner, and ResultsPanel reads the SUCCESS, WARNING and ERROR icons for its row
 * indicators.
 */
package com.zalviren.intellij.plugin.toolWindow;

import com.zalviren.intellij.plugin.ui.gutter.GutterIcons;
import com.intellij.icons.AllIcons;
import com.intellij.ui.AnimatedIcon;

import javax.swing.Icon;

/** Status values of test generation, each with its icon. */
public enum TestStatus {
  WAITING(AllIcons.RunConfigurations.TestNotRan),
  RUNNING(AnimatedIcon.Default.INSTANCE),
  SUCCESS(AllIcons.RunConfigurations.TestPassed),
  PARTIAL(GutterIcons.partialTestIcon),
  ERROR(AllIcons.RunConfigurations.TestError),
  WARNING(AllIcons.General.Warning),
  ;

  public final Icon icon;

  TestStatus(Icon icon) {
    this.icon = icon;
  }
}
