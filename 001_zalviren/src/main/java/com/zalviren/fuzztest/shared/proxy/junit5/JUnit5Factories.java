package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * Creates JUnit 5 platform objects inside the isolation class loader, so that the platform and
 * its engines are the ones on the user's class path. The implementation lives in the isolation
 * jar.
 */
public interface JUnit5Factories {

  /**
   * @return a builder for a launcher configuration
   */
  ILauncherConfig.Builder launcherConfigBuilder();

  /**
   * @return a launcher with the default configuration
   */
  ILauncher launcherFactoryCreate();

  /**
   * @param config the launcher configuration
   * @return a launcher with the given configuration
   */
  ILauncher launcherFactoryCreate(ILauncherConfig config);

  ITestEngine makeJupiterTestEngine();

  ITestEngine makeVintageTestEngine();

  ISummaryGeneratingListener makeSummaryGeneratingListener();

  IDiscoverySelector selectClass(Class<?> testClass);

  IDiscoverySelector selectMethod(Class<?> testClass, String methodName);

  /**
   * @return a builder for a discovery request
   */
  ILauncherDiscoveryRequest.Builder launcherDiscoveryRequestBuilderRequest();
}
