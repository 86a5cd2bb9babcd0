/*
 * Creates the run configurations for the type passed to its constructor. The template is a
 * CoverRunConfiguration with the default name and an error notifier bound to the project, and each
 * further configuration is a renamed clone of a given template.
 */
package com.zalviren.intellij.plugin.runconfigurations;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import javax.annotation.Nullable;

/**
 * Implements a run configuration factory for generating IntelliJ run configurations.
 */
public final class CoverConfigurationFactory extends ConfigurationFactory {
  public CoverConfigurationFactory(CoverConfigurationType type) {
    super(type);
  }

  @Override
  public final RunConfiguration createConfiguration(@Nullable String name, RunConfiguration template) {
    // Cloning keeps every setting of the template; only the name is replaced, and the annotation
    // allows it to be null.
    RunConfiguration configuration = template.clone();
    configuration.setName(name);
    return configuration;
  }

  @Override
  public final RunConfiguration createTemplateConfiguration(Project project) {
    return createCoverConfiguration(project);
  }

  public final CoverRunConfiguration createCoverConfiguration(Project project) {
    return new CoverRunConfiguration(Messages2.DEFAULT_RUN_CONFIGURATION_NAME,
        project, this, new ErrorNotifier(project)
    );
  }

  @Override
  public final String getId() {
    return "com.zalviren.cover.write-tests-run-configuration";
  }
}
