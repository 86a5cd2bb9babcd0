package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A JUnit platform {@code LauncherConfig}.
 */
public interface ILauncherConfig {

  /**
   * A {@code LauncherConfig.Builder}.
   */
  interface Builder {

    Builder enableTestEngineAutoRegistration(boolean enabled);

    Builder addTestEngines(ITestEngine... engines);

    ILauncherConfig build();
  }
}
