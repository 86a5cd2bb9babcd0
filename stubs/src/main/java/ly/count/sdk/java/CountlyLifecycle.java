/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics, only the members it uses.
 */
package ly.count.sdk.java;

import java.io.File;

import ly.count.sdk.internal.InternalConfig;
import ly.count.sdk.internal.Log;

/**
 * Starts and stops the SDK.
 */
public final class CountlyLifecycle {

  private CountlyLifecycle() {}

  /**
   * Builds the SDK's logger from the configuration and opens a session.
   *
   * @param directory the SDK's working directory; it must exist
   */
  public static void init(File directory, Config config) {
    if (!directory.isDirectory()) {
      throw new IllegalArgumentException("Not a directory: " + directory);
    }
    new Log().init(new InternalConfig(config));
    Countly.start(config);
  }

  /**
   * Closes the SDK; the stand-in keeps no data, so clearData changes nothing.
   */
  public static void stop(boolean clearData) {
    Countly.stop();
    Log.deinit();
  }
}
