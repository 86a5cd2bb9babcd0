package com.zalviren.intellij.plugin.refactor.dependency;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.refactor.DependencyModificatorLookup;
import com.intellij.buildsystem.model.DeclaredDependency;
import com.intellij.buildsystem.model.unified.UnifiedDependency;
import com.intellij.externalSystem.DependencyModifierService;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Utility class that consists of helper functions that add or update dependencies.
 */
public final class DependencyEditor {
  private static Logger logger = LogConfig.getLoggerFor(DependencyEditor.class);

  private final DependencyModifierService modifierService;
  private final Project project;

  /**
   * Only project is checked for null.
   */
  public DependencyEditor(Project project, DependencyModifierService modifierService) {
    if (project == null) {
      throw new IllegalArgumentException("Parameters should not be null");
    }

    this.project = project;
    this.modifierService = modifierService;
  }

  /**
   * A failure from declaredDependencies reads as no declared dependencies. applyDependencies then
   * takes the add path for every entry.
   */
  private Collection<DeclaredDependency> getDeclaredDependencies(Module module) {
    try {
      return modifierService.declaredDependencies(module);
    } catch (IllegalArgumentException | NullPointerException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Update a dependency in a given module.
   *
   * @param module Module to update dependency for.
   * @param oldDependency Previous dependency coordinate and versio.
   * @param newDependency New dependency coordinate and version.
   * @return the UnifiedDependency object (coordinates + version) of the updated dependency,
   empty if anything failed.
   */
  private Optional<UnifiedDependency> updateDependency(Module module,
                                                       UnifiedDependency oldDependency,
                                                       UnifiedDependency newDependency) {
    // Without a modificator for the module, the service is not called. The attempt is logged and
    // reported as empty.
    if (!DependencyModificatorLookup.hasDependencyModificator(this.project, module)) {
      logUnavailable("update", module);
      return Optional.empty();
    }
    try {
      this.modifierService.updateDependency(module, oldDependency, newDependency);
    } catch (RuntimeException e) {
      logger.info("Unable to update a dependency to module " + module.getName());
      logger.error(e.getMessage());
      return Optional.empty();
    }
    // Success means no declared entry with the same group and artifact is still below the new
    // version. For example, updating 1.2 to 1.5 while 1.2 remains declared gives empty.
    Collection<UnifiedDependency> dependencies = getDeclaredDependencies(module).stream()
        .map(DeclaredDependency::getUnifiedDependency).collect(Collectors.toList());
    Collection<UnifiedDependency> unremoved = dependencies.stream()
        .filter(dep -> DependencyMatcher.isLessThan(dep, newDependency))
        .collect(Collectors.toList());
    if (!unremoved.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of(newDependency);
    }
  }


  private static void logUnavailable(String action, Module module) {
    logger.info("Unable to " + action + " a dependency to module " + module.getName()
        + " as there are no DependencyModificators which support it.");
  }


  
  /**
   * Adds a dependency to a given module.
   *
   * @param module Module to add dependency to.
   * @param dependency Dependency coordinate and version to add.
   * @return the UnifiedDependency object of the dependency, otherwise empty if anything failed.
   */
  private Optional<UnifiedDependency> addDependency(Module module,
                                                    UnifiedDependency dependency) {
    if (!DependencyModificatorLookup.hasDependencyModificator(this.project, module)) {
      logUnavailable("add", module);
      return Optional.empty();
    }
    try {
      this.modifierService.addDependency(module, dependency);
    } catch (RuntimeException e) {
      logger.info("Unable to add a dependency to module " + module.getName());
      logger.error(e.getMessage());
      return Optional.empty();
    }
    Collection<UnifiedDependency> dependencies = getDeclaredDependencies(module).stream()
            .map(DeclaredDependency::getUnifiedDependency).collect(Collectors.toList());
    // The add counts only if a declared entry with the same coordinates and an equal parsed
    // version appears afterwards.
    Collection<UnifiedDependency> addedDependencies = dependencies.stream()
            .filter(dep -> DependencyMatcher.isSameVersion(dependency, dep))
            .collect(Collectors.toList());
    if (addedDependencies.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of(dependency);
    }
  }

  /**
   * Attempts to add dependencies to project, skipping those that cannot be added and returns
   * the dependencies that were added.
   *
   * @param unifiedDependencies The dependencies to be added.
   * @param module A module.
   * @return A list of dependencies that were added.
   */

  public final Collection<UnifiedDependency> applyDependencies(
      Collection<UnifiedDependency> unifiedDependencies, Module module) {

    // A null module or collection returns null, not an empty list.
    if (module == null || unifiedDependencies == null) {
      return null;
    }

    ArrayList<UnifiedDependency> dependenciesApplied = new ArrayList<>();
    unifiedDependencies.stream().forEach(dependency -> {
      // A null entry is put into the result as is, so the returned list can contain null.
      if (dependency != null && module != null) {
        // Declared dependencies are read again for each entry, so later entries see the changes
        // made by earlier ones.
        Collection<UnifiedDependency> matchingDependencies =
                getDeclaredDependencies(module).stream()
                .map(DeclaredDependency::getUnifiedDependency)
                .filter(dep -> DependencyMatcher.hasSameCoordinates(dep, dependency))
                .collect(Collectors.toList());
        ArrayList<UnifiedDependency> possibleDependency = new ArrayList<>();
        // No entry with the same group and artifact means add. Otherwise every declared match at
        // or below the requested version is updated. A declared 3.1 with 3.0 requested is left
        // alone and not returned, so nothing is downgraded.
        if (matchingDependencies.isEmpty()) {
          addDependency(module, dependency)
                  .ifPresent(possibleDependency::add);
        } else {
          matchingDependencies.stream()
                  .filter(dep -> DependencyMatcher.isLessThanOrEqual(dep, dependency))
                  .forEach(matchedDependency -> updateDependency(
                          module, matchedDependency, dependency)
                          .ifPresent(possibleDependency::add));
        }
        // Several matches can each return the same newDependency, so it may appear more than once
        // in the result.
        dependenciesApplied.addAll(possibleDependency);
      } else {
        dependenciesApplied.add(dependency);
      }
    });
    return dependenciesApplied;
  }
}
