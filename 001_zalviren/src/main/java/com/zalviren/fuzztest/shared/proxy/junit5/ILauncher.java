package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A JUnit platform {@code Launcher}.
 */
public interface ILauncher {

  void registerTestExecutionListeners(ISummaryGeneratingListener... listeners);

  /**
   * Discovers and runs the tests of the request, reporting to the registered listeners.
   */
  void execute(ILauncherDiscoveryRequest request);
}
