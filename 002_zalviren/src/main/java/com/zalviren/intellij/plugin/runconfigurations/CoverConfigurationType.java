package com.zalviren.intellij.plugin.runconfigurations;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.ui.CoverRunConfigurationIconProvider;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.util.ui.StartupUiUtil;

import java.util.Objects;

import javax.swing.Icon;

/**
 * Implements a configuration for the IntelliJ plugin to handle runs.
 */
public class CoverConfigurationType implements ConfigurationType {

  /**
   * One factory instance is created per type, and getConfigurationFactories always hands back this
   * same one. RunConfigurationResolver reads it at index 0 and casts it to
   * CoverConfigurationFactory.
   */
  private final ConfigurationFactory configurationFactory
      = new CoverConfigurationFactory(this);
  private final CoverRunConfigurationIconProvider iconProvider;

  public CoverConfigurationType() {
    // The dark-theme check is passed as a method reference rather than evaluated here, so the
    // provider can ask for it when an icon is requested.
    this.iconProvider = new CoverRunConfigurationIconProvider(StartupUiUtil::isUnderDarcula);
  }

  /**
   * Fetches the display name for this configuration which the IntelliJ plugin
   * is able to understand and display through the UI.
   *
   * @return The name which the plugin will display in the Write Tests configuration.
   */
  @Override
  public String getDisplayName() {
    return Messages2.RUN_CONFIGURATION_DISPLAY_NAME;
  }

  /**
   * Fetches the description for this configuration.
   *
   * @return A message describing the purpose of the Write Tests configuration.
   */
  @Override
  public String getConfigurationTypeDescription() {
    return Messages2.RUN_CONFIGURATION_DESCRIPTION;
  }

  /**
   * Obtains the icon which the IntelliJ plugin is able to display in the UI.
   * This icon is fetched using the {@link CoverRunConfigurationIconProvider},
   * then returned ready to be used in IntelliJ's interface.
   *
   * @return The icon which can be displayed for this configuration type.
   */
  @Override
  public Icon getIcon() {
    return iconProvider.getRunConfigurationIcon();
  }

  /**
   * Obtains a unique identifier for a Write Tests configuration.
   *
   * @return The identifier which IntelliJ can recognize and refer to
   *         when using the Write Tests configuration.
   */
  @Override
  public String getId() {
    // Must stay stable, because stored configurations are matched to this type by its id.
    // CoverConfigurationFactory.getId returns the same string.
    return "com.zalviren.cover.write-tests-run-configuration";
  }

  /**
   * Fetches all possible {@link ConfigurationFactory} implementations which apply to a run configuration of our
   * type.
   *
   * @return an array of objects which instantiate our configurations.
   */
  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    // Returns a new array on each call, holding exactly one factory.
    return new ConfigurationFactory[] {configurationFactory};
  }

  /**
   * Indicates if this run configuration can function during IntelliJ's Dumb Mode. We expect this to always return
   * true.
   *
   * @return true when the configuration type supports running in Dumb Mode, false otherwise.
   */
  @Override
  public boolean isDumbAware() {
    return true;
  }

  /**
   * Never returns null. If the platform has no registered instance of this type, this throws
   * NullPointerException with CONFIGURATION_TYPE_NOT_FOUND.
   */
  public static CoverConfigurationType getInstance() {
    return Objects.requireNonNull(
        ConfigurationTypeUtil.findConfigurationType(CoverConfigurationType.class),
        Messages2.CONFIGURATION_TYPE_NOT_FOUND);
  }
}
