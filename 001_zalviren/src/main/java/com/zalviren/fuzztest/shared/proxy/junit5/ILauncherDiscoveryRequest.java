package com.zalviren.fuzztest.shared.proxy.junit5;

/**
 * A JUnit platform {@code LauncherDiscoveryRequest}.
 */
public interface ILauncherDiscoveryRequest {

  /**
   * A {@code LauncherDiscoveryRequestBuilder}.
   */
  interface Builder {

    Builder selectors(IDiscoverySelector... selectors);

    ILauncherDiscoveryRequest build();
  }
}
