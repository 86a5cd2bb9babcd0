/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.project.Project (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.VirtualFile;

/** An open project: a folder of sources and its class path. */
public interface Project extends ComponentManager {
  String getName();

  String getBasePath();

  VirtualFile getBaseDir();

  boolean isOpen();

  boolean isInitialized();

  /** The project's settings file. */
  String getProjectFilePath();

  /** A short text that tells projects of the same name apart by their place. */
  String getLocationHash();
}
