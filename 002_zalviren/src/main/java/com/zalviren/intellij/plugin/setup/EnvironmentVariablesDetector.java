/*
 * Writes the environment variables and the include-system-environment flag, both fixed at
 * construction, into their two facts each time detect runs. It sends no progress messages.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.detection.FactDetector;

import java.util.Map;

/** This class provides all {@link CommonsFacts#SPECIFIED_ENVIRONMENT_VARIABLES} value. */
public final class EnvironmentVariablesDetector extends FactDetector {
  /**
   * Holds the caller's map as given, with no copy, so it is the same map object that detect writes
   * into the fact.
   */
  private final Map<String, String> environmentVariables;
  private final boolean includeSystemEnvironmentVariables;

  public EnvironmentVariablesDetector(
      Map<String, String> environmentVariables, boolean includeSystemEnvironmentVariables) {
    super(
        builder()
            .provides(
                CommonsFacts.SPECIFIED_ENVIRONMENT_VARIABLES,
                CommonsFacts.SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES));
    this.environmentVariables = environmentVariables;
    this.includeSystemEnvironmentVariables = includeSystemEnvironmentVariables;
  }

  @Override
  protected final void detect(FactStore facts, ProgressListener listener) {

    // Both facts are written on every call, even when the map is empty or the flag is false.
    CommonsFacts.SPECIFIED_ENVIRONMENT_VARIABLES.setValue(facts, environmentVariables);
    CommonsFacts.SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES.setValue(
        facts, includeSystemEnvironmentVariables);
  }
}
