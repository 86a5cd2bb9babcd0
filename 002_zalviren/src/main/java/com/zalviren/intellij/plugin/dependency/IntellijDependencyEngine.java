/*
 * Turns the plugin's missing-dependency messages into dependency changes and applies them to one
 * module's build file through the IDE's dependency editor. createRefactorings builds the change
 * list only when DependencyModificatorLookup reports that the project and module have a
 * modificator. applyRefactorings then writes the changes one at a time and returns their text
 * forms. refresh asks the external-system tracker to re-import the project, so edited build files
 * take effect.
 */
package com.zalviren.intellij.plugin.dependency;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.BaseMissingDependencyMessage;
import com.zalviren.cover.message.environment.RefactoringExecutionMessage;
import com.zalviren.cover.refactoring.api.RefactoringTool;
import com.zalviren.cover.refactoring.model.DependencyChange;
import com.zalviren.cover.refactoring.model.Refactoring;
import com.zalviren.intellij.plugin.refactor.DependencyModificatorLookup;
import com.zalviren.intellij.plugin.refactor.dependency.DependencyEditor;
import com.intellij.buildsystem.model.unified.UnifiedDependency;
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The project, editor and module are fixed at construction, and every call works against that
 * single module.
 */
public class IntellijDependencyEngine implements RefactoringTool {
  private final Project project;
  private final DependencyEditor editor;
  private final Module module;

  public IntellijDependencyEngine(
      Project project, DependencyEditor editor, Module module) {
    this.project = project;
    this.editor = editor;
    this.module = module;
  }

  @Override
  public final List<Refactoring> createRefactorings(List<BaseMessage> messages) {
    List<Refactoring> changes = new ArrayList<>();

    // With no modificator for this module, the method returns an empty list and does not look at
    // the messages.
    if (DependencyModificatorLookup.hasDependencyModificator(project, module)) {
      // Messages of other types are skipped. A message listing three dependencies yields three
      // DependencyChange objects, each carrying the same gradle flag from that message.
      messages
          .stream()
          .filter(m -> m instanceof BaseMissingDependencyMessage)
          .forEach(
              message -> {
                BaseMissingDependencyMessage m = (BaseMissingDependencyMessage) message;
                m.dependencies
                    .stream()
                    .forEach(
                        dep -> changes.add(new DependencyChange(dep, m.gradle)));
              });
    }

    return changes;
  }

  @Override
  public final List<String> applyRefactorings(@Nullable List<Refactoring> refactorings) {
    // A null list is rejected outright. An empty list is accepted and returns an empty result.
    if (null == refactorings) {
      throw new BaseException(
          new RefactoringExecutionMessage(
              "RecipeDefinitions can not be null for IntellijRefactoringEngine"));
    }
    List<UnifiedDependency> dependencies = new ArrayList<>();

    // Entries that are not DependencyChange instances are dropped silently.
    refactorings
        .stream()
        .filter(change -> change instanceof DependencyChange)
        .map(change -> (DependencyChange) change)
        .forEach(
            change -> {
              final Dependency dependency = change.getDependency();
              // Each dependency goes to the editor in its own singleton call. When a change is a
              // test change, the fourth argument is the dependency's Gradle implementation value;
              // otherwise it is its Maven scope.
              final Collection<UnifiedDependency> added =
                  this.editor.applyDependencies(
                      Collections.singletonList(
                          new UnifiedDependency(
                              dependency.getGroupId(),
                              dependency.getArtifactId(),
                              dependency.getVersion().toString(),
                              change.isTest()
                                  ? dependency.getGradleImplementation()
                                  : dependency.getMavenScope())),
                      this.module);
              // An empty result aborts the whole stream. Dependencies written by earlier
              // iterations are not rolled back.
              if (added.isEmpty()) {
                throw new BaseException(
                    new RefactoringExecutionMessage(
                        "AddMissingTestDependency for failed to return a successful result for "
                            + change.getDependency().toString()));
              }
              dependencies.addAll(added);
            });

    // The returned strings come from UnifiedDependency.toString of what the editor reports as
    // added, not from the input changes.
    return dependencies
        .stream()
        .map(UnifiedDependency::toString)
        .collect(Collectors.toList());
  }

  @Override
  public final void refresh() {
    final ExternalSystemProjectTracker tracker =
        ExternalSystemProjectTracker.getInstance(project);
    tracker.scheduleProjectRefresh();
  }
}
