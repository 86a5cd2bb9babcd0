package com.zalviren.intellij.plugin.refactor;

import com.zalviren.core.Component;
import com.zalviren.core.ComponentConfig;
import com.zalviren.intellij.plugin.cache.ModuleTestCache;
import com.intellij.externalSystem.ExternalDependencyModificator;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Optional;

/**
 * Looks up the IntelliJ ExternalDependencyModificator that supports a given module,
 * so that dependencies can be added or updated through the IntelliJ API.
 */

public class DependencyModificatorLookup implements Component {
  /**
   * True only when findDependencyModificator finds a modificator, so it shares that method's rule
   * that a NullPointerException counts as none.
   */
  public static boolean hasDependencyModificator(Project project, Module module) {
    return findDependencyModificator(project, module).isPresent();
  }

  public static Optional<ExternalDependencyModificator> findDependencyModificator(Project project,
                                                                                  Module module) {
    try {
      List<ExternalDependencyModificator> modificators =
        ExternalDependencyModificator.EP_NAME.getExtensionList(project);
      // The first modificator in extension-list order whose supports(module) is true wins. Any
      // later ones that also support the module are never used.
      return modificators.stream().filter(modificator -> modificator.supports(module)).findFirst();
    } catch (NullPointerException ignore) {
      // No modificator could be looked up for this module
      return Optional.empty();
    }
  }

  /**
   * All lookups are static, so none of these arguments is kept.
   */
  public DependencyModificatorLookup(ModuleTestCache cache, String name, ComponentConfig config) {}
}
