/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics, only the members it uses.
 */
package ly.count.sdk.java;

import java.util.EnumSet;
import java.util.Set;

/**
 * Entry point of the SDK once CountlyLifecycle.init has run: the current session and the consents.
 */
public final class Countly {

  private static Config config;
  private static Session session;
  private static final Set<Config.Feature> consents = EnumSet.noneOf(Config.Feature.class);

  private Countly() {}

  static synchronized void start(Config startConfig) {
    config = startConfig;
    consents.clear();
    session = new Session(startConfig);
  }

  static synchronized void stop() {
    session = null;
    config = null;
    consents.clear();
  }

  /**
   * The current session.
   *
   * @throws IllegalStateException before init or after stop
   */
  public static synchronized Session session() {
    if (session == null) {
      throw new IllegalStateException("Countly is not initialised");
    }
    return session;
  }

  public static synchronized void onConsent(Config.Feature... features) {
    for (Config.Feature feature : features) {
      consents.add(feature);
    }
  }

  /**
   * A feature records when it is enabled and, if consent is required, consented to.
   */
  static synchronized boolean isActive(Config.Feature feature) {
    return config != null && config.isFeatureEnabled(feature)
        && (!config.requiresConsent() || consents.contains(feature));
  }
}
