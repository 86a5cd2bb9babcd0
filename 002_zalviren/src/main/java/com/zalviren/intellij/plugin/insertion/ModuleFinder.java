package com.zalviren.intellij.plugin.insertion;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Optional;

/**
 * Finds the module a file belongs to in a project; empty when the file is in none.
 */
@FunctionalInterface
public interface ModuleFinder {
  Optional<Module> forFile(VirtualFile file, Project project);
}
