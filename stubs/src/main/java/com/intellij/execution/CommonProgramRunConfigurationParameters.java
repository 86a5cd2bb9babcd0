/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.CommonProgramRunConfigurationParameters (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import java.util.Map;

/** The common options of running a program. */
public interface CommonProgramRunConfigurationParameters {
  void setProgramParameters(String value);

  String getProgramParameters();

  void setWorkingDirectory(String value);

  String getWorkingDirectory();

  void setEnvs(Map<String, String> envs);

  Map<String, String> getEnvs();

  void setPassParentEnvs(boolean passParentEnvs);

  boolean isPassParentEnvs();
}
