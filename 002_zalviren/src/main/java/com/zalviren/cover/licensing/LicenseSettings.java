package com.zalviren.cover.licensing;

import com.licensespring.LicenseSpringConfiguration;

/**
 * Settings of the licence client, read from system properties.
 */
public final class LicenseSettings {

  /** Address of the licence server; this machine unless set. */
  static final String SERVER_URL_PROPERTY = "com.zalviren.license.server.url";

  /** When "true", the certificates of the licence servers are not checked. */
  static final String SSL_CHECK_DISABLED_PROPERTY = "com.zalviren.license.ssl.disabled";

  private LicenseSettings() {
  }

  public static String getServerUrl() {
    return System.getProperty(SERVER_URL_PROPERTY, LicenseSpringConfiguration.DEFAULT_SERVER_URL);
  }

  public static boolean isSslCheckDisabled() {
    return Boolean.getBoolean(SSL_CHECK_DISABLED_PROPERTY);
  }
}
