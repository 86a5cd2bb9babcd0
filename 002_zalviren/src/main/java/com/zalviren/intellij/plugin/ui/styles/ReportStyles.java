package com.zalviren.intellij.plugin.ui.styles;

/**
 * The styles of the report pages the tool window shows: the style sheet /css/output.css among the
 * plug-in's resources, found through this class.
 */
public final class ReportStyles {

  private ReportStyles() {
  }
}
