/*
 * Names the stages of a task; each constant carries its display text from Messages2 in the public
 * name field.
 */
package com.zalviren.intellij.plugin.toolWindow;

import com.zalviren.intellij.plugin.messages.Messages2;

/** Different stages identifiable by stage name. */
public enum TaskStage {
  ROOT(Messages2.stageRoot),
  PREPARE(Messages2.stagePrepare),
  ENVIRONMENT_CHECK(Messages2.stageEnvironmentCheck),
  WRITE(Messages2.stageWrite);

  public final String name;

  TaskStage(String name) {
    this.name = name;
  }
}
