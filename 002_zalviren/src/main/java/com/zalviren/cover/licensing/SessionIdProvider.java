package com.zalviren.cover.licensing;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.licensing.core.StandaloneLicense;

import java.util.UUID;

/**
 * The identity of this session towards analytics, and the licence manager of this machine.
 */
public final class SessionIdProvider {

  /** One id for the whole life of the process. */
  private static final String SESSION_ID = UUID.randomUUID().toString();

  private SessionIdProvider() {
  }

  public static String getSessionId() {
    return SESSION_ID;
  }

  /**
   * The licence manager to use: the standalone one where an offline activation is in place, else
   * the one that talks to the licence server. It still has to be started.
   */
  public static LicenseManager2 loadLicense(final AnalyticsSink analytics) {
    if (GeneratorUtils.isActivated()) {
      return new StandaloneLicense(analytics);
    }
    return new LocalLicenseManager(analytics);
  }
}
