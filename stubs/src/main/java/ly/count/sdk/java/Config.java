/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics/AnalyticsLoggerConfig, only the members they use.
 */
package ly.count.sdk.java;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import ly.count.sdk.ConfigCore;

/**
 * Configuration of the Java SDK, built by chained setters.
 */
public class Config extends ConfigCore {

  /**
   * What the SDK may record.
   */
  public enum Feature { Events, Sessions, CrashReporting }

  /**
   * How the device id is chosen; CUSTOM_ID takes the id given with it.
   */
  public enum DeviceIdStrategy { CUSTOM_ID }

  private String customDeviceId;
  private boolean usePOST = false;
  private boolean requiresConsent = false;
  private final Set<Feature> features = EnumSet.noneOf(Feature.class);

  public Config(String serverAppKey, String serverURL) {
    super(serverAppKey, serverURL);
  }

  public Config setLoggingLevel(LoggingLevel level) {
    this.loggingLevel = level;
    return this;
  }

  public Config setDeviceIdStrategy(DeviceIdStrategy strategy, String customDeviceId) {
    this.customDeviceId = customDeviceId;
    return this;
  }

  public Config enableUsePOST() {
    this.usePOST = true;
    return this;
  }

  public Config enableFeatures(Feature... features) {
    this.features.addAll(Arrays.asList(features));
    return this;
  }

  /**
   * With consent required, a feature records only after Countly.onConsent granted it.
   */
  public Config setRequiresConsent(boolean requiresConsent) {
    this.requiresConsent = requiresConsent;
    return this;
  }

  String getCustomDeviceId() {
    return customDeviceId;
  }

  boolean isUsePOST() {
    return usePOST;
  }

  boolean requiresConsent() {
    return requiresConsent;
  }

  boolean isFeatureEnabled(Feature feature) {
    return features.contains(feature);
  }
}
