/*
 * Finds a stored Cover run configuration whose selected elements equal the resolver's target names
 * as a set, or builds a new one from the resolver with a fresh template as its default. The chosen
 * configuration is wrapped in runner settings; a new one is marked temporary and does not activate
 * the tool window before running. The settings are added to the run manager and selected only when
 * shouldRun is true, and the configuration is returned either way.
 */
package com.zalviren.intellij.plugin.runconfigurations;

import com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class RunConfigurationResolver {
  private final Project project;

  public RunConfigurationResolver(Project project) {
    this.project = project;
    ErrorNotifier errorNotifier = new ErrorNotifier(project);
  }

  public final CoverRunConfiguration findOrCreateConfiguration(
      TargetResolver resolver, boolean shouldRun) {
    RunManager runManager = RunManager.getInstance(project);
    // containsAll in both directions ignores order and duplicates, e.g. ["a","b"] matches
    // ["b","a","a"].
    List<CoverRunConfiguration> existingConfigurations =
        runManager
            .getAllConfigurationsList()
            .stream()
            .filter(CoverRunConfiguration.class::isInstance)
            .map(CoverRunConfiguration.class::cast)
            .filter(
                configuration ->
                    configuration
                        .getSelectedElements()
                        .containsAll(resolver.collectTargetNames()))
            .filter(
                configuration ->
                    resolver.collectTargetNames().containsAll(configuration.getSelectedElements()))
            .collect(Collectors.toList());

    // Relies on the type returning its CoverConfigurationFactory as the first factory.
    CoverConfigurationFactory factory =
        (CoverConfigurationFactory)
            CoverConfigurationType.getInstance().getConfigurationFactories()[0];
    // With no name the constructor generates one; missing JVM arguments become "", the environment
    // starts empty and parent variables are passed.
    CoverRunConfiguration coverRunConfiguration =
        !existingConfigurations.isEmpty()
            ? existingConfigurations.get(0)
            : new CoverRunConfiguration(
                Optional.ofNullable(null),
                factory,
                resolver,
                Optional.ofNullable(null),
                Optional.of(Collections.emptyMap()),
                Optional.of(true),
                factory.createCoverConfiguration(project));
    // Runner settings are created for an existing match too, but it is only marked temporary when
    // newly built.
    RunnerAndConfigurationSettings settings =
        runManager.createConfiguration(
            coverRunConfiguration, factory);
    if (existingConfigurations.isEmpty()) {
      settings.setTemporary(true);
      settings.setActivateToolWindowBeforeRun(false);
    }
    if (shouldRun) {
      runManager.addConfiguration(settings);
      runManager.setSelectedConfiguration(settings);
    }
    return coverRunConfiguration;
  }
}
