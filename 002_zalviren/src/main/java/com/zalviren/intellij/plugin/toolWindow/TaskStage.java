package com.zalviren.intellij.plugin.toolWindow;

import com.zalviren.intellij.plugin.bundle.PluginStrings;

/** Different stages identifiable by stage name. */
public enum TaskStage {
  ROOT(PluginStrings.stageRoot),
  PREPARE(PluginStrings.stagePrepare),
  ENVIRONMENT_CHECK(PluginStrings.stageEnvironmentCheck),
  WRITE(PluginStrings.stageWrite);

  /**
   * Display text from PluginStrings. It is separate from the constant's name().
   */
  public final String name;

  TaskStage(String name) {
    this.name = name;
  }
}
