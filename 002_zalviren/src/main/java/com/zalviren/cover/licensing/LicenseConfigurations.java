package com.zalviren.cover.licensing;

import com.licensespring.LicenseSpringConfiguration;
import com.licensespring.LicenseSpringConfiguration.ClientConfigurationBuilder;

/**
 * Builds the licence client's configuration from the licence settings.
 */
public final class LicenseConfigurations {

  private LicenseConfigurations() {
  }

  /** A configuration pointed at the licence server of the settings, without a proxy. */
  public static ClientConfigurationBuilder configurationBuilder() {
    return LicenseSpringConfiguration.builder().serverUrl(LicenseSettings.getServerUrl());
  }
}
